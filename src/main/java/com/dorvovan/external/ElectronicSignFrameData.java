/*
 * Packs and parses the sign device frame: STX, a two-byte big-endian length, command id, data, ETX
 * and a trailing LRC, where the length equals the data length plus 2.
 */
package com.dorvovan.external;

import java.util.Arrays;

class ElectronicSignFrameData {

    private byte stx;
    private byte commandId;
    private byte[] data;
    private byte etx;

    /**
     * Parses a received frame; fewer than 6 bytes or a length below 2 or too large for the array
     * leaves every field zero or null. With 9 bytes and length 5, data is bytes 4 to 6, ETX is
     * byte 7, and byte 8, the LRC, is not stored.
     */
    public ElectronicSignFrameData(byte[] bytes) {
        if (bytes.length < 6) {
            return;
        }
        int len = ((bytes[1] << 8) & 0xFF00) | (bytes[2] & 0xFF);
        if (len < 2 || len + 2 >= bytes.length) {
            return;
        }
        stx = bytes[0];
        commandId = bytes[3];
        data = Arrays.copyOfRange(bytes, 4, len + 2);
        etx = bytes[len + 2];
    }

    public ElectronicSignFrameData() {
    }

    public byte getEtx() {
        return etx;
    }

    public void setEtx(byte etx) {
        this.etx = etx;
    }

    public byte getStx() {
        return stx;
    }

    public void setStx(byte stx) {
        this.stx = stx;
    }

    public byte getCommandId() {
        return commandId;
    }

    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * XOR of both length bytes, command, data and ETX, with STX left out; no data, command 0x10
     * and ETX 0x03 give 0x00^0x02^0x10^0x03 = 0x11.
     */
    public byte getLrc() {
        short len = 2;
        byte lrc = 0;
        if (data != null)
            len = (short) (2 + data.length);
        lrc = (byte) (lrc ^ ((len >> 8) & 0x00FF));
        lrc = (byte) (lrc ^ (len & 0x00FF));
        lrc = (byte) (lrc ^ commandId);
        if (data != null) {
            for (byte b : data) {
                lrc = (byte) (lrc ^ b);
            }
        }
        lrc = (byte) (lrc ^ etx);
        return lrc;
    }

    public byte[] toByteArray() {
        int offset = 0;
        short len = 2;
        if (data != null)
            len = (short) (2 + data.length);
        byte[] result = new byte[4 + len];
        result[offset ++] = stx;
        result[offset ++] = (byte) ((len >> 8) & 0x00FF);
        result[offset ++] = (byte) (len & 0x00FF);
        result[offset ++] = commandId;
        if (this.data != null) {
            System.arraycopy(this.data, 0, result, offset, this.data.length);
            offset += this.data.length;
        }
        result[offset ++] = etx;
        byte lrc = getLrc();
        result[offset] = lrc;

        return result;
    }
}
