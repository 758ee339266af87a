/*
 * Encodes and decodes frames made of a 0x01 header, a frame id, a command, a length (two bytes for
 * frame id 0x15, otherwise one), the payload, an end byte and an 8-bit additive checksum. parse
 * scans the input once with a state machine, filling a FrameData as fields are found and returning
 * it as filled when input ends, never null. form writes the header four times, then the fields,
 * and appends the checksum from getSum.
 */
package com.dorvovan.external.protocol;

import java.util.Arrays;

public class ZeroOneProtocol {

    public ZeroOneProtocol() {

    }

    public FrameData parse(byte[] frameData) {
        // States run 0 header, 1 frame id, 2 command, 3 length, 4 payload, 5 end byte; state 6
        // stops reading.
        int state = 0;
        int len = 0;
        int dataEnd;
        FrameData msg = new FrameData();

        for (int offset = 0; offset < frameData.length; offset++) {
            //state change
            byte data = frameData[offset];
            switch (state) {
                case 0:
                    if (data == 1) {
                        msg.header = data;
                        state++;
                    }
                    break;
                case 1:
                    // Repeated 0x01 bytes and frame ids other than 0x12, 0x13 or 0x15 are skipped
                    // without leaving this state.
                    if (data != 1) {
                        if (data == 0x12 || data == 0x13 || data == 0x15) {
                            msg.frameId = data;
                            state++;
                        }
                    }
                    break;
                case 2:
                    msg.cmd1 = data;
                    // Frame id 0x13 has no length, payload or end byte.
                    if(msg.frameId == 0x13){
                        state = 6;
                    }else{
                        len = 0;
                        state++;
                    }
                    break;
                case 3:
                    if (msg.frameId == 0x15) {
                        if (offset + 1 >= frameData.length) {
                            return msg;
                        }
                        len = (frameData[offset] & 0x00FF) << 8;
                        offset++;
                        len += frameData[offset] & 0x00FF;
                    }else{
                        len = data & 0x00FF;
                    }

                    // A 0xDD command's second command byte is counted in the length, so it is
                    // consumed and the payload shrinks by one. A 0xDB command's second byte is
                    // only peeked and stays the first payload byte.
                    if (msg.cmd1 == (byte) 0xDD) {
                        if (offset + 1 >= frameData.length) {
                            return msg;
                        }
                        offset++;
                        msg.cmd2 = frameData[offset];
                        len--;
                    }

                    if (msg.cmd1 == (byte) 0xDB && offset + 1 < frameData.length) {
                        msg.cmd2 = frameData[offset + 1];
                    }

                    state++;
                    break;
                case 4:
                    if (len > 0) {
                        // The copy stops short of the last two input bytes; if that bound falls
                        // before offset, the partly filled message is returned.
                        dataEnd = Math.min(offset + len, frameData.length - 2);
                        if (dataEnd < offset) {
                            return msg;
                        }
                        msg.data = Arrays.copyOfRange(frameData, offset, dataEnd);
                        offset += len - 1;
                    }
                    state++;
                    break;
                case 5:
                    if (data == 3) {
                        msg.end = data;
                        state++;
                    } else {
                        // Any byte other than 0x03 restarts the header search, keeping fields
                        // already set.
                        state = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        return msg;
    }


    public byte[] form(FrameData msg) {
        int offset = 0;
        int len = 0;
        byte[] data;

        if (msg == null) {
            return null;
        }

        if (msg.data != null) {
            len = msg.data.length;
        }

        if (msg.data != null) {
            // leave room for header, frame id, command, length, end and checksum
            data = new byte[len + 10 + 256];
            // Rounding len + 266 down to a multiple of 256 still leaves at least len + 11 bytes;
            // e.g. 300 gives 566, rounded to 512, for a frame of at most 310 bytes.
            data = new byte[(data.length / 256) * 256];
        } else {
            data = new byte[128];
        }

        Arrays.fill(data, 0, 4, msg.header);
        offset += 4;
        data[offset++] = msg.frameId;
        data[offset++] = msg.cmd1;

        // An empty payload writes no length byte at all; a one-byte length keeps only the low 8
        // bits.
        if (len > 0) {
            // 0x15 帧数据长度为2字节
            if (msg.frameId == 0x15) {
                data[offset++] = (byte) ((len >> 8) & 0x00FF);
                data[offset++] = (byte) (len & 0x00FF);
            } else {
                data[offset++] = (byte) len;
            }
            System.arraycopy(msg.data, 0, data, offset, msg.data.length);
            offset += msg.data.length;
        }

        if (msg.frameId == 0x10 || msg.frameId == 0x15 || msg.frameId == 0x12) {
            data[offset++] = msg.end;
        }

        data[offset++] = getSum(msg);
        return Arrays.copyOf(data, offset);
    }


    /**
     * Wraps modulo 256 and counts the header once; the end byte is added for every id but 0x13.
     * E.g. 0x01 + 0x12 + 0x20 + length 0x01 + payload 0x05 + end 0x03 = 0x3C.
     */
    private byte getSum(FrameData msg) {
        byte checkSum = 0;

        checkSum += msg.header;
        checkSum += msg.frameId;
        checkSum += msg.cmd1;

        if (msg.data != null) {
            // 0x15 帧长度为2字节
            if (msg.frameId == 0x15) {
                checkSum += (msg.data.length >> 8) & 0x00FF;
            }
            checkSum += msg.data.length & 0x00FF;
            for (byte b : msg.data) {
                checkSum += b;
            }
        }

        if(msg.frameId != 0x13){
            checkSum += msg.end;
        }

        return checkSum;
    }
}
