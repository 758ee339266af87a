/*
 * A record given by its type name format, type, id and payload.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

/**
 * tnf holds the type name format in a short.
 */
public class NdefCustomRecord {

    private final short tnf;
    private final byte[] type;
    private final byte[] id;
    private final byte[] payLoad;

    /**
     * The arrays are kept as given, not copied, so later changes the caller makes to them show
     * through the getters.
     */
    public NdefCustomRecord(short tnf, byte[] type, byte[] id, byte[] payLoad) {
        this.tnf = tnf;
        this.type = type;
        this.id = id;
        this.payLoad = payLoad;
    }

    public short getTnf() {
        return tnf;
    }

    public byte[] getType() {
        return type;
    }

    public byte[] getId() {
        return id;
    }

    public byte[] getPayLoad() {
        return payLoad;
    }
}
