/*
 * The fields of a signature pad frame: STX, length (payload size + 2), command id, payload, ETX
 * and LRC.
 */
package com.dorvovan.external.protocol;

public class ElecSignFrameData {
    public byte stx;
    public short length;
    public byte commandId;
    public byte[] data;
    public byte etx;
    public byte lrc;
}
