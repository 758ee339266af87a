/*
 * Receives what manualInput reads from the keypad.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnPinPadManualInputListener {
}
