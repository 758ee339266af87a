/*
 * Stand-in for the EMV kernel's card-number confirmation data (a native library's structure on the
 * real terminal): the card number (PAN) read from the card.
 */
package com.dorvovan.libpboc.callback;

public class ConfirmCardNoInfo {
    private final String cardNo;

    public ConfirmCardNoInfo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardNo() {
        return cardNo;
    }
}
