/*
 * One record of the card's transaction log: date (YYYYMMDD), time, amount, other amount, country
 * and currency codes, merchant name, transaction type and the card's transaction counter.
 */
package com.dorvovan.oaf.apiv3.emv;

public class EmvCardLogEntity {
    String transDate;
    String transTime;
    String amt;
    String otherAmt;
    String cntCode;
    String curCode;
    byte[] merName;
    String serveType;
    String atc;

    public String getTransDate() {
        return transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public String getAmt() {
        return amt;
    }

    public String getCntCode() {
        return cntCode;
    }

    public byte[] getMerName() {
        return merName;
    }

    public String getAtc() {
        return atc;
    }
}
