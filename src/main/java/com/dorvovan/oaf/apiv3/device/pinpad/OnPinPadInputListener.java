/*
 * Result of PIN entry: code 0 with the data, else an error code.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnPinPadInputListener {

    void onInputResult(int code, byte[] data);
}
