/*
 * Receives the card number that inputCardNumber reads from the keypad.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnPinPadCardNumberInputListener {

    /** code 0 with the card number (masked in P2PE mode), else an error code. */
    void onCardNumberResult(int code, String cardNumber);
}
