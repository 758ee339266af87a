/*
 * One record of the card's electronic-cash load log: the PUT DATA parameters (P1, P2), the balance
 * before and after, date (YYYYMMDD), time, country code, merchant name and transaction counter.
 */
package com.dorvovan.oaf.apiv3.emv;

public class EmvCardLoadLogEntity {
    String p1;
    String p2;
    String before;
    String after;
    String transDate;
    String transTime;
    String cntCode;
    byte[] merName;
    String atc;

    public String getP1() {
        return p1;
    }

    public String getP2() {
        return p2;
    }

    public String getBefore() {
        return before;
    }

    public String getAfter() {
        return after;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getTransTime() {
        return transTime;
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
