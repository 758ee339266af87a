/*
 * Identity of the type A card in the field, filled by CardReader.getRfCardInfo: UID, SAK, ATQA
 * and the answer to select (ATS).
 */
package com.dorvovan.oaf.apiv3.device.reader;

public class TypeAInfoEntity {
    byte[] uid;
    byte sak;
    byte[] atqa;
    byte[] ats;

    public byte[] getUid() {
        return uid;
    }

    public byte getSak() {
        return sak;
    }

    public byte[] getAtqa() {
        return atqa;
    }

    public byte[] getAts() {
        return ats;
    }
}
