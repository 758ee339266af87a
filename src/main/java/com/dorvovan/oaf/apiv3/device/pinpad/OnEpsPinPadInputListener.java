/*
 * Receives the result of EpsInputOnlinePin.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnEpsPinPadInputListener {

    /** code 0 with the length of the entered PIN (EpsCalPinBlock then gives its PIN block), else an error code. */
    void onInputResult(int code, int pinLength);
}
