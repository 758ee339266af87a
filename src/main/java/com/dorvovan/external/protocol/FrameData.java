/*
 * The fields of a ZeroOneProtocol frame: header, frame id, command, second command, payload, end
 * byte.
 */
package com.dorvovan.external.protocol;

public class FrameData {
    public byte header;
    public byte frameId;
    public byte cmd1;
    public byte cmd2;
    public byte[] data;
    public byte end;
}
