/*
 * Which extended type B memory cards (SRT512, CTS512) the contactless field is powered on for.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public class CardTypeBExtendedEntity {
    private boolean supportTypeBCardSRT512;
    private boolean supportTypeBCardCTS512;

    public boolean isSupportTypeBCardSRT512() {
        return supportTypeBCardSRT512;
    }

    public void setSupportTypeBCardSRT512(boolean supportTypeBCardSRT512) {
        this.supportTypeBCardSRT512 = supportTypeBCardSRT512;
    }

    public boolean isSupportTypeBCardCTS512() {
        return supportTypeBCardCTS512;
    }

    public void setSupportTypeBCardCTS512(boolean supportTypeBCardCTS512) {
        this.supportTypeBCardCTS512 = supportTypeBCardCTS512;
    }
}
