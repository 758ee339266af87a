/*
 * Stand-in for the NDEF builder library's custom record: type name format, type, id and payload.
 */
package com.xgd.nfcusermessage;

public class CustomNdefRecord {

    public byte[] id;
    public byte[] type;
    public short tnf;
    public byte[] payLoad;
}
