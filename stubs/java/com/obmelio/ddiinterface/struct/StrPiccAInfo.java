/*
 * Stand-in for the driver's holder of a type A card's identity (UID, SAK, ATQA, ATS), which
 * Ddi.ddi_rf_ioctl_picc_info fills.
 */
package com.obmelio.ddiinterface.struct;

public class StrPiccAInfo {
    private byte[] uid = new byte[10];
    private int uid_len;
    private byte sak;
    private byte[] atqa = new byte[2];
    private byte[] ats = new byte[64];
    private int ats_len;

    public byte[] getUid() {
        return uid;
    }

    public int getUid_len() {
        return uid_len;
    }

    public void setUid(byte[] uid) {
        this.uid = uid;
        this.uid_len = uid.length;
    }

    public byte getSak() {
        return sak;
    }

    public void setSak(byte sak) {
        this.sak = sak;
    }

    public byte[] getAtqa() {
        return atqa;
    }

    public void setAtqa(byte[] atqa) {
        this.atqa = atqa;
    }

    public byte[] getAts() {
        return ats;
    }

    public int getAts_len() {
        return ats_len;
    }

    public void setAts(byte[] ats) {
        this.ats = ats;
        this.ats_len = ats.length;
    }
}
