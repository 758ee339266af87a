/*
 * One application (AID) the terminal accepts, with its parameters: selection indicator,
 * version, terminal action codes, floor limit, random-selection threshold and percentages, default
 * DDOL, online PIN capability and the contactless limits.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * Every setter stores its argument unchanged, with no range or format check. An AID that was never
 * filled in therefore has null for each String and 0 for each number, including all the limits.
 */
public class AidEntity {
    /**
     * The AID is kept as a String, while EmvHandler.delOneAid, selectAidFirst and
     * contactlessAppendPureAidIntoKernel take it as a byte array, so a caller moving between them
     * converts it itself.
     */
    private String aid;
    /**
     * In EMV the application selection indicator decides whether a card's AID must equal this one
     * exactly or may be longer and still match (partial selection).
     */
    private int asi;
    private String appVerNum;
    /**
     * In EMV each terminal action code is compared bit by bit with the terminal verification
     * results: denial decides an offline decline, online decides going online, and default applies
     * when the terminal cannot go online.
     */
    private String tacDefault;
    private String tacOnline;
    private String tacDenial;
    /**
     * Amounts are longs with no unit fixed here; an unset limit stays 0.
     */
    private long floorLimit;
    /**
     * In EMV random selection, a transaction below the floor limit is sent online with a chance
     * that rises from targetPercent at this threshold to maxTargetPercent at the floor limit. For
     * example, with threshold 1000, floor limit 3000, target 20 and max 50, an amount of 2000 lies
     * halfway and is picked with a 35% chance.
     */
    private long threshold;
    private int maxTargetPercent;
    private int targetPercent;
    /**
     * The field name is in capitals, so its accessors are getDDOL and setDDOL; in EMV the default
     * DDOL is used when the card supplies none for dynamic data authentication.
     */
    private String DDOL;
    private int onlinePinCap;
    /**
     * The general transaction limit is a separate field from contactlessTransLimit; setting one
     * does not change the other.
     */
    private long transLimit;
    /**
     * In EMV contactless kernels the amount is checked against these three limits: one decides
     * whether a CVM is required, one refuses the contactless transaction, and one sends it online.
     */
    private long contactlessCvmLimit;
    private long contactlessTransLimit;
    private long contactlessFloorLimit;

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public int getAsi() {
        return asi;
    }

    public void setAsi(int asi) {
        this.asi = asi;
    }

    public String getAppVerNum() {
        return appVerNum;
    }

    public void setAppVerNum(String appVerNum) {
        this.appVerNum = appVerNum;
    }

    public String getTacDefault() {
        return tacDefault;
    }

    public void setTacDefault(String tacDefault) {
        this.tacDefault = tacDefault;
    }

    public String getTacOnline() {
        return tacOnline;
    }

    public void setTacOnline(String tacOnline) {
        this.tacOnline = tacOnline;
    }

    public String getTacDenial() {
        return tacDenial;
    }

    public void setTacDenial(String tacDenial) {
        this.tacDenial = tacDenial;
    }

    public long getFloorLimit() {
        return floorLimit;
    }

    public void setFloorLimit(long floorLimit) {
        this.floorLimit = floorLimit;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public int getMaxTargetPercent() {
        return maxTargetPercent;
    }

    public void setMaxTargetPercent(int maxTargetPercent) {
        this.maxTargetPercent = maxTargetPercent;
    }

    public int getTargetPercent() {
        return targetPercent;
    }

    public void setTargetPercent(int targetPercent) {
        this.targetPercent = targetPercent;
    }

    public String getDDOL() {
        return DDOL;
    }

    public void setDDOL(String DDOL) {
        this.DDOL = DDOL;
    }

    public int getOnlinePinCap() {
        return onlinePinCap;
    }

    public void setOnlinePinCap(int onlinePinCap) {
        this.onlinePinCap = onlinePinCap;
    }

    public long getTransLimit() {
        return transLimit;
    }

    public void setTransLimit(long transLimit) {
        this.transLimit = transLimit;
    }

    public long getContactlessCvmLimit() {
        return contactlessCvmLimit;
    }

    public void setContactlessCvmLimit(long contactlessCvmLimit) {
        this.contactlessCvmLimit = contactlessCvmLimit;
    }

    public long getContactlessTransLimit() {
        return contactlessTransLimit;
    }

    public void setContactlessTransLimit(long contactlessTransLimit) {
        this.contactlessTransLimit = contactlessTransLimit;
    }

    public long getContactlessFloorLimit() {
        return contactlessFloorLimit;
    }

    public void setContactlessFloorLimit(long contactlessFloorLimit) {
        this.contactlessFloorLimit = contactlessFloorLimit;
    }
}
