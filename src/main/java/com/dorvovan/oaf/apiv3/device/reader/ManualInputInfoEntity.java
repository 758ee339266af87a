/*
 * One field of a manually keyed card in P2PE mode: the ciphered card number with its masked form,
 * the expiry or the CVV (ciphertext or plaintext as the P2PE configuration says).
 */
package com.dorvovan.oaf.apiv3.device.reader;

public class ManualInputInfoEntity {
    private String cardNo;
    private String maskCardNo;
    private String expiredDate;
    private String cvv;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getMaskCardNo() {
        return maskCardNo;
    }

    public void setMaskCardNo(String maskCardNo) {
        this.maskCardNo = maskCardNo;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }
}
