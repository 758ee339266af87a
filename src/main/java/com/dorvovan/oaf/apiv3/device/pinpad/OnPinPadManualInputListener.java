/*
 * Receives what manualInput reads from the keypad.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;

public interface OnPinPadManualInputListener {

    /** code 0 with the keyed-in field (ciphertext in P2PE mode), else an error code. */
    void onManualInputResult(int code, ManualInputInfoEntity info);
}
