/*
 * Holds the fields of a second frame format and computes its one-byte additive checksum in three
 * variants. Each sum wraps modulo 256 and covers SOH, frame id, command, the data length as high
 * and low bytes, the data and ETX; EOT is never counted.
 */
package com.dorvovan.external;

class ExternalFrameData {

    private byte eot;
    private byte soh;
    private byte frameId;
    private byte cmd;
    private byte extCmd;
    private byte[] data;
    private byte etx;

    public byte getEtx() {
        return etx;
    }

    public void setEtx(byte etx) {
        this.etx = etx;
    }

    public byte getEot() {
        return eot;
    }

    public void setEot(byte eot) {
        this.eot = eot;
    }

    public byte getSoh() {
        return soh;
    }

    public void setSoh(byte soh) {
        this.soh = soh;
    }

    public byte getFrameId() {
        return frameId;
    }

    public void setFrameId(byte frameId) {
        this.frameId = frameId;
    }

    public byte getCmd() {
        return cmd;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public byte getExtCmd() {
        return extCmd;
    }

    public void setExtCmd(byte extCmd) {
        this.extCmd = extCmd;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * extCmd counts only for command 0xDD, and ETX is left out when the frame id is 0x13. With SOH
     * 0x01, id 0x02, command 0x30, one data byte 0x05 and ETX 0x03 the sum is 1+2+0x30+0+1+5+3 =
     * 0x3C.
     */
    public byte getSum() {
        byte sum = 0;
        sum += soh;
        sum += frameId;
        sum += cmd;
        if (cmd == (byte) 0xDD)
            sum += extCmd;
        // Null data adds nothing, which matches empty data since its length bytes are both zero.
        if (data != null) {
            sum += (data.length / 256);
            sum += (data.length & 0x00FF);
            for (byte b : data) {
                sum += b;
            }
        }
        if (frameId != 0x13)
            sum += etx;
        return sum;
    }

    public byte getSum2() {
        byte sum = 0;
        sum += soh;
        sum += frameId;
        sum += cmd;
        // Same as getSum except that command 0xDD adds extCmd plus one more.
        if (cmd == (byte) 0xDD) {
            sum += extCmd;
            sum ++;
        }
        if (data != null) {
            sum += (data.length / 256);
            sum += (data.length & 0x00FF);
            for (byte b : data) {
                sum += b;
            }
        }
        if (frameId != 0x13)
            sum += etx;
        return sum;
    }

    public byte getSumForDBCommand() {
        byte sum = 0;
        sum += soh;
        sum += frameId;
        sum += cmd;
        // Like getSum2, with command 0xDB also taking extCmd plus one.
        if (cmd == (byte) 0xDD || cmd == (byte) 0xDB) {
            sum += extCmd;
            sum ++;
        }
        if (data != null) {
            sum += (data.length / 256);
            sum += (data.length & 0x00FF);
            for (byte b : data) {
                sum += b;
            }
        }
        if (frameId != 0x13)
            sum += etx;
        return sum;
    }
}
