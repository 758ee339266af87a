/*
 * Holds payment application settings as plain values: public fields, each paired with a getter and
 * setter that read or store it with no checks or conversion. Because the fields are public, code
 * can bypass the accessors, so neither path can be relied on to enforce a rule. Fields that are
 * never set keep Java defaults: null for strings, 0 for numbers, false for flags.
 */
package com.dorvovan.mdbservice;

public class PaymentAppInfo {

    /**
     * Stays null until assigned; no accessor in this class replaces null with a default.
     */
    public String clientId;
    public String model;
    public String countryCode;
    /**
     * Stored as a signed byte, so values above 127 wrap when a caller casts them in, e.g. (byte)
     * 200 is -56.
     */
    public byte decimalPlaces;
    /**
     * Same byte range as decimalPlaces, -128..127; nothing here checks it.
     */
    public byte responseTime;
    public int logLevel;                   //MDB debug log level
    /**
     * Another byte-sized value; callers must cast, and the setter accepts any byte.
     */
    public byte readerFeatureLevel;
    public boolean enableAlwaysIdle;
    public int scaleFactor;
    public int monetaryFormat;
    public boolean revalueApproved;
    public boolean requestRefunds;
    public int deviceMode;
    public boolean notifyStatus;
    public boolean respondAckFirst;        //상태전송전 Ack 전송
    public boolean supportCashSale;
    public int deviceType;
    /**
     * The explicit 0 here and on the next field matches what Java would assign anyway, so an unset
     * object reports 0.
     */
    public int delayTm = 0;
    public int waitEndSessionTm = 0;
    public String manufactureCode;
    public String userDefinedData;
    /**
     * Both vend flags start false, the same as the other boolean fields.
     */
    public boolean supportRemoteVend = false;
    public boolean supportMultiVend = false;

    /**
     * Returns the field directly; the getters never copy or validate.
     */
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public byte getDecimalPlaces() {
        return decimalPlaces;
    }

    /**
     * Takes any byte without range checking, so limits must be enforced by the caller or the
     * consumer.
     */
    public void setDecimalPlaces(byte decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public byte getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(byte responseTime) {
        this.responseTime = responseTime;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public byte getReaderFeatureLevel() {
        return readerFeatureLevel;
    }

    public void setReaderFeatureLevel(byte readerFeatureLevel) {
        this.readerFeatureLevel = readerFeatureLevel;
    }

    public boolean isEnableAlwaysIdle() {
        return enableAlwaysIdle;
    }

    public void setEnableAlwaysIdle(boolean enableAlwaysIdle) {
        this.enableAlwaysIdle = enableAlwaysIdle;
    }

    public int getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(int scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public int getMonetaryFormat() {
        return monetaryFormat;
    }

    public void setMonetaryFormat(int monetaryFormat) {
        this.monetaryFormat = monetaryFormat;
    }

    public boolean isRevalueApproved() {
        return revalueApproved;
    }

    public void setRevalueApproved(boolean revalueApproved) {
        this.revalueApproved = revalueApproved;
    }

    public boolean isRequestRefunds() {
        return requestRefunds;
    }

    public void setRequestRefunds(boolean requestRefunds) {
        this.requestRefunds = requestRefunds;
    }

    public int getDeviceMode() {
        return deviceMode;
    }

    public void setDeviceMode(int deviceMode) {
        this.deviceMode = deviceMode;
    }

    public boolean isNotifyStatus() {
        return notifyStatus;
    }

    public void setNotifyStatus(boolean notifyStatus) {
        this.notifyStatus = notifyStatus;
    }

    public boolean isRespondAckFirst() {
        return respondAckFirst;
    }

    /**
     * The flag is stored as given; this class does not act on it.
     */
    public void setRespondAckFirst(boolean respondAckFirst) {
        this.respondAckFirst = respondAckFirst;
    }

    public boolean isSupportCashSale() {
        return supportCashSale;
    }

    public void setSupportCashSale(boolean supportCashSale) {
        this.supportCashSale = supportCashSale;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getDelayTm() {
        return delayTm;
    }

    public void setDelayTm(int delayTm) {
        this.delayTm = delayTm;
    }

    public int getWaitEndSessionTm() {
        return waitEndSessionTm;
    }

    public void setWaitEndSessionTm(int waitEndSessionTm) {
        this.waitEndSessionTm = waitEndSessionTm;
    }

    public String getManufactureCode() {
        return manufactureCode;
    }

    public void setManufactureCode(String manufactureCode) {
        this.manufactureCode = manufactureCode;
    }

    public String getUserDefinedData() {
        return userDefinedData;
    }

    /**
     * Accepts null or empty strings unchanged, as every String setter here does.
     */
    public void setUserDefinedData(String userDefinedData) {
        this.userDefinedData = userDefinedData;
    }

    public boolean isSupportRemoteVend() {
        return supportRemoteVend;
    }

    public void setSupportRemoteVend(boolean supportRemoteVend) {
        this.supportRemoteVend = supportRemoteVend;
    }

    public boolean isSupportMultiVend() {
        return supportMultiVend;
    }

    public void setSupportMultiVend(boolean supportMultiVend) {
        this.supportMultiVend = supportMultiVend;
    }
}
