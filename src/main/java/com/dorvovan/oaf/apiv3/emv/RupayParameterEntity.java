/*
 * RuPay kernel options: whether the card may be unlocked, and certification mode.
 */
package com.dorvovan.oaf.apiv3.emv;

public class RupayParameterEntity {
    private boolean cardUnlockFlag;
    private boolean forCertification;

    public boolean getCardUnlockFlag() {
        return cardUnlockFlag;
    }

    public void setCardUnlockFlag(boolean cardUnlockFlag) {
        this.cardUnlockFlag = cardUnlockFlag;
    }

    public boolean getForCertification() {
        return forCertification;
    }

    public void setForCertification(boolean forCertification) {
        this.forCertification = forCertification;
    }
}
