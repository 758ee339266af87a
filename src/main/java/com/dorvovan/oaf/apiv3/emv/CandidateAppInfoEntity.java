/*
 * One application a card offers for selection: its AID, issuer code table index, language
 * preference, priority and preferred name.
 */
package com.dorvovan.oaf.apiv3.emv;

public class CandidateAppInfoEntity {
    byte[] aid;
    byte icti;
    byte[] langPrefer;
    byte priority;
    byte[] preferName;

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
