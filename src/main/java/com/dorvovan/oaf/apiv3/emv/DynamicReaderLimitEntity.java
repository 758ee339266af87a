/*
 * A dynamic reader limit set of the contactless kernels: the application program ID it
 * applies to, which checks are on, and the transaction, CVM and floor limits (6-byte BCD amounts).
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * This entity is filled for EmvHandler.setDynamicReaderLimitList or
 * setDynamicReaderLimitListForExpressPay. Its arrays are stored and returned by reference, so
 * later changes to a caller's array show through here. The booleans start false, so every check is
 * off until it is set.
 */
public class DynamicReaderLimitEntity {
    /**
     * appProgID stays null until set; nothing here checks its length.
     */
    private byte[] appProgID;
    private boolean statusCheck;
    private boolean authOfZeroCheck;
    /**
     * The option is an int kept apart from the authOfZeroCheck flag; this class gives its values
     * no meaning.
     */
    private int authOfZeroCheckOption;
    /**
     * Each reader-limit check flag pairs with the limit array of the same name below. The flag and
     * the array are set on their own, so turning a check on does not fill its limit.
     */
    private boolean readerContactlessTransLimitCheck;
    private boolean readerCVMReqLimitCheck;
    private boolean readerContactlessFloorLimitCheck;
    /**
     * As 6-byte BCD, each byte holds two decimal digits, so the value 10000 is packed as 00 00 00
     * 01 00 00.
     */
    private byte[] readerContactlessTransLimit;
    private byte[] readerCVMReqLimit;
    private byte[] readerContactlessFloorLimit;

    public byte[] getAppProgID() {
        return appProgID;
    }

    public void setAppProgID(byte[] appProgID) {
        this.appProgID = appProgID;
    }

    public boolean isStatusCheck() {
        return statusCheck;
    }

    public void setStatusCheck(boolean statusCheck) {
        this.statusCheck = statusCheck;
    }

    public boolean isAuthOfZeroCheck() {
        return authOfZeroCheck;
    }

    public void setAuthOfZeroCheck(boolean authOfZeroCheck) {
        this.authOfZeroCheck = authOfZeroCheck;
    }

    public int getAuthOfZeroCheckOption() {
        return authOfZeroCheckOption;
    }

    public void setAuthOfZeroCheckOption(int authOfZeroCheckOption) {
        this.authOfZeroCheckOption = authOfZeroCheckOption;
    }

    public boolean isReaderContactlessTransLimitCheck() {
        return readerContactlessTransLimitCheck;
    }

    public void setReaderContactlessTransLimitCheck(boolean readerContactlessTransLimitCheck) {
        this.readerContactlessTransLimitCheck = readerContactlessTransLimitCheck;
    }

    public boolean isReaderCVMReqLimitCheck() {
        return readerCVMReqLimitCheck;
    }

    public void setReaderCVMReqLimitCheck(boolean readerCVMReqLimitCheck) {
        this.readerCVMReqLimitCheck = readerCVMReqLimitCheck;
    }

    public boolean isReaderContactlessFloorLimitCheck() {
        return readerContactlessFloorLimitCheck;
    }

    public void setReaderContactlessFloorLimitCheck(boolean readerContactlessFloorLimitCheck) {
        this.readerContactlessFloorLimitCheck = readerContactlessFloorLimitCheck;
    }

    public byte[] getReaderContactlessTransLimit() {
        return readerContactlessTransLimit;
    }

    public void setReaderContactlessTransLimit(byte[] readerContactlessTransLimit) {
        this.readerContactlessTransLimit = readerContactlessTransLimit;
    }

    public byte[] getReaderCVMReqLimit() {
        return readerCVMReqLimit;
    }

    public void setReaderCVMReqLimit(byte[] readerCVMReqLimit) {
        this.readerCVMReqLimit = readerCVMReqLimit;
    }

    public byte[] getReaderContactlessFloorLimit() {
        return readerContactlessFloorLimit;
    }

    public void setReaderContactlessFloorLimit(byte[] readerContactlessFloorLimit) {
        this.readerContactlessFloorLimit = readerContactlessFloorLimit;
    }
}
