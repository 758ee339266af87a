/*
 * Result of PIN entry on the external PIN pad: code 0 with the PIN block, else an error code.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public interface OnExtPinPadInputPinListener {

    void onInputPinResult(int code, byte[] pinBlock);
}
