/*
 * The fields of an MPos frame: package mode (0 request to acknowledge, 1 acknowledgement), order
 * number, command class, command and payload.
 */
package com.dorvovan.external.protocol;

public class MPosFrameData {
    public byte packageMode;
    public byte orderNo;
    public byte cmdClass;
    public byte cmd;
    public byte[] data;
}
