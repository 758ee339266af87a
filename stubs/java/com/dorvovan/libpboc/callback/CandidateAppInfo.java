/*
 * Stand-in for the EMV kernel's candidate application (a native library's structure on the real
 * terminal), filled from the card's answer to SELECT: AID, issuer code table index (9F11),
 * language preference (5F2D), priority (87) and preferred name (9F12).
 */
package com.dorvovan.libpboc.callback;

public class CandidateAppInfo {
    private final byte[] aid;
    private final byte icti;
    private final byte[] langPrefer;
    private final byte priority;
    private final byte[] preferName;

    public CandidateAppInfo(byte[] aid, byte icti, byte[] langPrefer, byte priority, byte[] preferName) {
        this.aid = aid;
        this.icti = icti;
        this.langPrefer = langPrefer;
        this.priority = priority;
        this.preferName = preferName;
    }

    public byte[] getAid() {
        return aid;
    }

    public byte getIcti() {
        return icti;
    }

    public byte[] getLangPrefer() {
        return langPrefer;
    }

    public byte getPriority() {
        return priority;
    }

    public byte[] getPreferName() {
        return preferName;
    }
}
