/*
 * Stand-in for the EMV kernel's PIN request data (a native library's structure on the real
 * terminal): how the PIN is checked (0 online, 1 offline by the card) and the tries left.
 */
package com.dorvovan.libpboc.callback;

public class InputPwdInfo {
    private final int iccEncryptWay;
    private final int pinTryCount;

    public InputPwdInfo(int iccEncryptWay, int pinTryCount) {
        this.iccEncryptWay = iccEncryptWay;
        this.pinTryCount = pinTryCount;
    }

    public int getIccEncryptWay() {
        return iccEncryptWay;
    }

    public int getPinTryCount() {
        return pinTryCount;
    }
}
