/*
 * Stand-in for the EMV kernel's read-again request (a native library's structure on the real
 * terminal): the interface the card is to be presented on again (0 contactless).
 */
package com.dorvovan.libpboc.callback;

public class ReadCardAgainInfo {
    private final byte mode;

    public ReadCardAgainInfo(byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return mode;
    }
}
