/*
 * Mutable holder for source and destination region and key ids, three single-byte settings, an
 * 8-byte reserved buffer and a 256-byte KSN buffer with a separate length byte; every setter
 * stores its value and always returns 0.
 */
package com.obmelio.ddiinterface;

public class EtPinpadTr31Cipher {
    private int srcRegionid;
    private int srcKeyid;
    private int destRegionid;
    private int destKeyid;
    private byte keyArch;
    private byte algId;
    private byte purpose;
    private byte[] reserved = new byte[8];
    /**
     * setKsn never updates this length, and nothing ties it to the buffer's contents.
     */
    private byte ksnLen;
    private byte[] ksn = new byte[256];

    public int getSrcRegionid() {
        return srcRegionid;
    }

    public int setSrcRegionid(int regionidData) {
        srcRegionid = regionidData;
        return 0;
    }

    public int getSrcKeyid() {
        return srcKeyid;
    }

    public int setSrcKeyid(int keyidData) {
        srcKeyid = keyidData;
        return 0;
    }

    public int getDestRegionid() {
        return destRegionid;
    }

    public int setDestRegionid(int regionidData) {
        destRegionid = regionidData;
        return 0;
    }

    public int getDestKeyid() {
        return destKeyid;
    }

    public int setDestKeyid(int keyidData) {
        destKeyid = keyidData;
        return 0;
    }

    public byte getKeyarch() {
        return keyArch;
    }

    public int setKeyarch(byte keyarchData) {
        keyArch = keyarchData;
        return 0;
    }

    public byte getAlgid() {
        return algId;
    }

    public int setAlgid(byte algidData) {
        algId = algidData;
        return 0;
    }

    public byte getPurpose() {
        return purpose;
    }

    public int setPurpose(byte purposeData) {
        purpose = purposeData;
        return 0;
    }

    public byte[] getReserved() {
        return reserved;
    }

    public int setReserved(byte[] reservedData) {
        // Copies min(8, reservedData.length) bytes into the existing array; a 3-byte input
        // overwrites bytes 0-2, leaves 3-7 unchanged, and any input past 8 bytes is ignored.
        for (int i = 0; i < reserved.length && i < reservedData.length; i++) {
            reserved[i] = reservedData[i];
        }
        return 0;
    }

    public byte getKsnlen() {
        return ksnLen;
    }

    public int setKsnlen(byte ksnlenData) {
        ksnLen = ksnlenData;
        return 0;
    }

    public byte[] getKsn() {
        // Returns the internal 256-byte array itself, so writes through it change this object's
        // KSN.
        return ksn;
    }

    public int setKsn(byte[] ksnData) {
        // Copies at most 256 bytes in place; bytes past ksnData.length keep their earlier values.
        for (int i = 0; i < ksn.length && i < ksnData.length; i++) {
            ksn[i] = ksnData[i];
        }
        return 0;

    }
}
