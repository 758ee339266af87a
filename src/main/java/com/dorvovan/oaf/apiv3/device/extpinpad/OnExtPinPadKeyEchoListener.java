/*
 * Result of a key echo on the external PIN pad.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public interface OnExtPinPadKeyEchoListener {

    void onKeyEchoResult(int code, byte key);
}
