/*
 * What a finished EMV job hands back: the card's transaction or load log, the electronic-cash
 * balances with their currency codes, or the issuer script results of an online transaction.
 */
package com.dorvovan.oaf.apiv3.emv;

import java.util.ArrayList;

public class EmvProcessResultEntity {
    ArrayList<EmvCardLogEntity> emvLog;
    ArrayList<EmvCardLoadLogEntity> emvLoadLog;
    byte[] currencyCode;
    byte[] ecBalance;
    byte[] secondCurrencyCode;
    byte[] secondEcBalance;
    byte[] scriptResult;

    public ArrayList<EmvCardLogEntity> getEmvLog() {
        return emvLog;
    }

    public ArrayList<EmvCardLoadLogEntity> getEmvLoadLog() {
        return emvLoadLog;
    }

    public byte[] getCurrencyCode() {
        return currencyCode;
    }

    public byte[] getEcBalance() {
        return ecBalance;
    }

    public byte[] getScriptResult() {
        return scriptResult;
    }
}
