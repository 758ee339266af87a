/*
 * Encodes and decodes MPos frames, the layout MPosSubject recognises:
 * 04 04 04 | package mode | order number | 00 | body length (2 bytes, big-endian) |
 * body = command class, command, 00 00 (reserved), payload | 03 | checksum (2 bytes, big-endian).
 * The checksum is the 16-bit sum of the bytes from the package mode up to and including 03, so a
 * frame without payload is 15 bytes.
 */
package com.dorvovan.external.protocol;

import com.dorvovan.common.LogUtils;

import java.util.Arrays;

public class MPosProtocol {
    private static final byte PREAMBLE = 0x04;
    private static final byte ETX = 0x03;
    private static final int BODY_OFFSET = 8;
    private static final int HEAD_LEN = 12;

    public MPosProtocol() {

    }

    /** The frame in data, or null when it is not a whole MPos frame with a correct checksum. */
    public MPosFrameData parse(byte[] data) {
        if (data == null || data.length < HEAD_LEN + 3) {
            return null;
        }
        if (data[0] != PREAMBLE || data[1] != PREAMBLE || data[2] != PREAMBLE) {
            return null;
        }
        int len = ((data[6] & 0xff) << 8) | (data[7] & 0xff);
        int end = BODY_OFFSET + len;
        if (len < HEAD_LEN - BODY_OFFSET || data.length < end + 3 || data[end] != ETX) {
            return null;
        }
        int sum = getSum(data, end + 1);
        int recvSum = ((data[end + 1] & 0xff) << 8) | (data[end + 2] & 0xff);
        if (sum != recvSum) {
            LogUtils.error("checksum {} != {}", recvSum, sum);
            return null;
        }
        MPosFrameData msg = new MPosFrameData();
        msg.packageMode = data[3];
        msg.orderNo = data[4];
        msg.cmdClass = data[BODY_OFFSET];
        msg.cmd = data[BODY_OFFSET + 1];
        msg.data = Arrays.copyOfRange(data, HEAD_LEN, end);
        return msg;
    }

    public byte[] form(MPosFrameData msg) {
        int dataLen = msg.data == null ? 0 : msg.data.length;
        int len = HEAD_LEN - BODY_OFFSET + dataLen;
        int end = BODY_OFFSET + len;
        byte[] frame = new byte[end + 3];
        frame[0] = PREAMBLE;
        frame[1] = PREAMBLE;
        frame[2] = PREAMBLE;
        frame[3] = msg.packageMode;
        frame[4] = msg.orderNo;
        frame[6] = (byte) (len >> 8);
        frame[7] = (byte) len;
        frame[BODY_OFFSET] = msg.cmdClass;
        frame[BODY_OFFSET + 1] = msg.cmd;
        if (dataLen > 0) {
            System.arraycopy(msg.data, 0, frame, HEAD_LEN, dataLen);
        }
        frame[end] = ETX;
        int sum = getSum(frame, end + 1);
        frame[end + 1] = (byte) (sum >> 8);
        frame[end + 2] = (byte) sum;
        return frame;
    }

    private int getSum(byte[] data, int end) {
        int sum = 0;
        for (int i = 3; i < end; i++) {
            sum += data[i] & 0xff;
        }
        return sum & 0xffff;
    }
}
