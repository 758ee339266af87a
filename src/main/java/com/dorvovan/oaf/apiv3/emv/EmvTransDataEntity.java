/*
 * The data of one EMV transaction: interface and flow, amounts (decimal digits, minor units), type
 * (tag 9C), date (YYMMDD) and time (HHMMSS), trace number, merchant and terminal, and the options
 * the kernel applies (electronic cash, forced online, accepted contactless schemes, contact QPS
 * limits, PayWave restrictions).
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;

/**
 * Only channelType and procType start with values other than the Java defaults. Every other field
 * is null, false or 0 until set, and no setter checks its argument.
 */
public class EmvTransDataEntity {
    /**
     * These three flags are public fields with no accessors, so they are read and written
     * directly, unlike the private fields below.
     */
    public boolean isQpbocForGlobal;
    /**
     * The contact QPS flags sit apart from the masterContactNoCvmLimit and visaContactNoCvmLimit
     * Strings; nothing in this class ties a flag to its limit.
     */
    public boolean isSupportMasterContactQPS;
    public boolean isSupportVisaContactQPS;

    /**
     * The default is the contact chip, so a contactless transaction needs
     * setChannelType(FROM_PICC) before it is handed over.
     */
    private EmvChannelTypeEnum channelType = EmvChannelTypeEnum.FROM_ICC;
    /**
     * The default is the FULL flow; other flows must be set explicitly.
     */
    private EmvTransFlowEnum procType = EmvTransFlowEnum.FULL;
    /**
     * There is no default algorithm, so this stays null unless set.
     */
    private EmvAlgorithmTypeEnum algType;
    /**
     * Amounts are digit Strings in minor units: 12.50 in a currency with two minor digits is
     * "1250". Cashback is a separate String and is not added to this one here.
     */
    private String transAmt;
    private String cashbackAmt;
    /**
     * In EMV the transaction type in tag 9C is one byte, and this field holds exactly that byte.
     */
    private byte b9C;
    /**
     * The date and time are Strings whose format is not checked here.
     */
    private String transDate;
    private String transTime;
    private String traceNo;
    /**
     * The merchant name is a byte array stored by reference, not a String, so the caller chooses
     * its encoding.
     */
    private byte[] merName;
    private String merId;
    private String termId;
    /**
     * The electronic cash, forced online and CDCVM options all start false.
     */
    private boolean supportEC;
    private boolean forceOnline;
    private boolean defaultEC;
    private boolean supportCDCVM;
    private boolean supportQpassFreePwd;
    /**
     * qpassSupport stays null until set, and the array passed in is kept, not copied.
     */
    private QpassEnum[] qpassSupport;
    private String masterContactNoCvmLimit;
    private String visaContactNoCvmLimit;
    /**
     * The UnionPay contactless QPS flag and its limit String are set on their own; neither fills
     * the other.
     */
    private boolean supportUnionPayConactlessQps;
    private String unionPayConactlessQpsLimit;
    /**
     * Both PayWave restriction flags start false.
     */
    private boolean paywaveCashPassProcessRestrict;
    private boolean paywaveCashBackPassProcessRestrict;
    /**
     * The P2PE configuration is null unless it is set.
     */
    private P2PEConfiguration securityConfiguration;

    public EmvChannelTypeEnum getChannelType() {
        return channelType;
    }

    /**
     * The setter accepts null, and nothing here brings back the FROM_ICC default afterwards.
     */
    public void setChannelType(EmvChannelTypeEnum channelType) {
        this.channelType = channelType;
    }

    public EmvTransFlowEnum getProcType() {
        return procType;
    }

    public void setProcType(EmvTransFlowEnum procType) {
        this.procType = procType;
    }

    public EmvAlgorithmTypeEnum getAlgType() {
        return algType;
    }

    public void setAlgType(EmvAlgorithmTypeEnum algType) {
        this.algType = algType;
    }

    public String getTransAmt() {
        return transAmt;
    }

    public void setTransAmt(String transAmt) {
        this.transAmt = transAmt;
    }

    public String getCashbackAmt() {
        return cashbackAmt;
    }

    public void setCashbackAmt(String cashbackAmt) {
        this.cashbackAmt = cashbackAmt;
    }

    /**
     * The byte is signed, so a value above 0x7F reads as negative when widened: 0x20 gives 32 but
     * 0x88 gives -120. Mask it with 0xFF to get 136.
     */
    public byte getB9C() {
        return b9C;
    }

    public void setB9C(byte b9C) {
        this.b9C = b9C;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public byte[] getMerName() {
        return merName;
    }

    public void setMerName(byte[] merName) {
        this.merName = merName;
    }

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public String getTermId() {
        return termId;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }

    public boolean isSupportEC() {
        return supportEC;
    }

    public void setSupportEC(boolean supportEC) {
        this.supportEC = supportEC;
    }

    public boolean isForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public boolean isDefaultEC() {
        return defaultEC;
    }

    public void setDefaultEC(boolean defaultEC) {
        this.defaultEC = defaultEC;
    }

    public boolean isSupportCDCVM() {
        return supportCDCVM;
    }

    public void setSupportCDCVM(boolean supportCDCVM) {
        this.supportCDCVM = supportCDCVM;
    }

    public boolean isSupportQpassFreePwd() {
        return supportQpassFreePwd;
    }

    public void setSupportQpassFreePwd(boolean supportQpassFreePwd) {
        this.supportQpassFreePwd = supportQpassFreePwd;
    }

    public QpassEnum[] getQpassSupport() {
        return qpassSupport;
    }

    /**
     * The caller's array is stored as is, so later changes to it show through here.
     */
    public void setQpassSupport(QpassEnum[] qpassSupport) {
        this.qpassSupport = qpassSupport;
    }

    public String getMasterContactNoCvmLimit() {
        return masterContactNoCvmLimit;
    }

    public void setMasterContactNoCvmLimit(String masterContactNoCvmLimit) {
        this.masterContactNoCvmLimit = masterContactNoCvmLimit;
    }

    public String getVisaContactNoCvmLimit() {
        return visaContactNoCvmLimit;
    }

    public void setVisaContactNoCvmLimit(String visaContactNoCvmLimit) {
        this.visaContactNoCvmLimit = visaContactNoCvmLimit;
    }

    public boolean isSupportUnionPayConactlessQps() {
        return supportUnionPayConactlessQps;
    }

    public void setSupportUnionPayConactlessQps(boolean supportUnionPayConactlessQps) {
        this.supportUnionPayConactlessQps = supportUnionPayConactlessQps;
    }

    public String getUnionPayConactlessQpsLimit() {
        return unionPayConactlessQpsLimit;
    }

    public void setUnionPayConactlessQpsLimit(String unionPayConactlessQpsLimit) {
        this.unionPayConactlessQpsLimit = unionPayConactlessQpsLimit;
    }

    public boolean isPaywaveCashPassProcessRestrict() {
        return paywaveCashPassProcessRestrict;
    }

    public void setPaywaveCashPassProcessRestrict(boolean paywaveCashPassProcessRestrict) {
        this.paywaveCashPassProcessRestrict = paywaveCashPassProcessRestrict;
    }

    public boolean isPaywaveCashBackPassProcessRestrict() {
        return paywaveCashBackPassProcessRestrict;
    }

    public void setPaywaveCashBackPassProcessRestrict(boolean paywaveCashBackPassProcessRestrict) {
        this.paywaveCashBackPassProcessRestrict = paywaveCashBackPassProcessRestrict;
    }

    public P2PEConfiguration getSecurityConfiguration() {
        return securityConfiguration;
    }

    public void setSecurityConfiguration(P2PEConfiguration securityConfiguration) {
        this.securityConfiguration = securityConfiguration;
    }
}
