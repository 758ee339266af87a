/*
 * Stand-in for the driver's holder of a type B card's identity (ATQB and ATTRIB response), which
 * Ddi.ddi_rf_ioctl_picc_info fills.
 */
package com.obmelio.ddiinterface.struct;

public class StrPiccBInfo {
    private byte[] atqb = new byte[16];
    private int atqb_len;
    private byte[] attr_rsp = new byte[64];
    private int attr_rsp_len;

    public byte[] getAtqb() {
        return atqb;
    }

    public int getAtqb_len() {
        return atqb_len;
    }

    public void setAtqb(byte[] atqb) {
        this.atqb = atqb;
        this.atqb_len = atqb.length;
    }

    public byte[] getAttr_rsp() {
        return attr_rsp;
    }

    public int getAttr_rsp_len() {
        return attr_rsp_len;
    }

    public void setAttr_rsp(byte[] attr_rsp) {
        this.attr_rsp = attr_rsp;
        this.attr_rsp_len = attr_rsp.length;
    }
}
