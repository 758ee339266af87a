/*
 * Receives the card number that inputCardNumber reads from the keypad.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnPinPadCardNumberInputListener {
}
