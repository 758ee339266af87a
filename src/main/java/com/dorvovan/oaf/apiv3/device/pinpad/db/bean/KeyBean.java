/*
 * One row of the key store's mkey table: a master key's index as the app names it, its slot in the
 * secure processor, whether the TMS loaded it, and the slots of the work keys (MAC, PIN, track
 * data, encryption) held under it.
 */
package com.dorvovan.oaf.apiv3.device.pinpad.db.bean;

public class KeyBean {
    private int mKeyIndex;
    private int mKeyRealIndex;
    private int isTmsKey;
    private int takRealIndex;
    private int tpkRealIndex;
    private int tdkRealIndex;
    private int tekRealIndex;

    public KeyBean(int mKeyIndex, int mKeyRealIndex, int isTmsKey) {
        this.mKeyIndex = mKeyIndex;
        this.mKeyRealIndex = mKeyRealIndex;
        this.isTmsKey = isTmsKey;
    }

    public int getmKeyIndex() {
        return mKeyIndex;
    }

    public int getmKeyRealIndex() {
        return mKeyRealIndex;
    }

    public int getIsTmsKey() {
        return isTmsKey;
    }

    public int getTakRealIndex() {
        return takRealIndex;
    }

    public void setTakRealIndex(int takRealIndex) {
        this.takRealIndex = takRealIndex;
    }

    public int getTpkRealIndex() {
        return tpkRealIndex;
    }

    public void setTpkRealIndex(int tpkRealIndex) {
        this.tpkRealIndex = tpkRealIndex;
    }

    public int getTdkRealIndex() {
        return tdkRealIndex;
    }

    public void setTdkRealIndex(int tdkRealIndex) {
        this.tdkRealIndex = tdkRealIndex;
    }

    public int getTekRealIndex() {
        return tekRealIndex;
    }

    public void setTekRealIndex(int tekRealIndex) {
        this.tekRealIndex = tekRealIndex;
    }
}
