/*
 * Stand-in for the EMV kernel's transaction data (a native library's structure on the real
 * terminal). procType: 0 full, 1 simplified, 2 quick contactless, 3 electronic-cash balance, 4 log
 * read; channelType: 0 contact, 1 contactless; amounts are 12 ASCII digits, trace, date and time
 * BCD; flags are 0 or 1; supportQpassTypes holds one bit per contactless scheme (-1 = all).
 */
package com.dorvovan.libpboc;

public class EmvTransData {
    public byte procType;
    public byte channelType;
    public byte algType;
    public byte[] traceNo;
    public byte[] transAmt;
    public byte[] cashbackAmt;
    public byte[] transDate;
    public byte[] transTime;
    public byte[] merName;
    public byte[] merId;
    public byte[] termId;
    public byte b9C;
    public byte isSupportEC;
    public byte isForceOnline;
    public byte isDefaultEC;
    public byte isSupportCDCVM;
    public byte isSupportQpassFreePwd;
    public byte supportQpassTypes;
    public byte isQpbocForGlobal;
    public byte isSupportMasterContactQPS;
    public byte isSupportVisaContactQPS;
    public byte[] masterContactNoCvmLimit;
    public byte[] visaContactNoCvmLimit;
}
