/*
 * Encodes and decodes frames laid out as STX, a two-byte big-endian length, a command byte, the
 * payload, ETX and an XOR check byte. The length is the payload size + 2, and the whole frame is
 * length + 4 bytes. parse and form both rely on getLrc, which derives the length from the payload
 * rather than from the stored field.
 */
package com.dorvovan.external.protocol;

import com.dorvovan.common.LogUtils;

import java.util.Arrays;

public class ElecSignProtocol {

    public ElecSignProtocol() {

    }

    public ElecSignFrameData parse(byte[] data) {
        ElecSignFrameData frameData = new ElecSignFrameData();
        if (data.length < 6) {
            return null;
        }

        int offset = 0;
        frameData.stx = data[offset++];
        // The shift is done before the cast, so a length of 0x8000 or more turns negative and
        // fails the check below.
        frameData.length = (short) ((data[offset++] << 8) & 0xFF00);
        frameData.length |= data[offset++] & 0x00FF;
        frameData.commandId = data[offset++];

        // Needs at least length + 4 bytes: length 5 means three payload bytes, ETX at index 7 and
        // LRC at index 8; any bytes past that are ignored.
        if (frameData.length < 2 || frameData.length + 3 >= data.length) {
            return null;
        }

        frameData.data = Arrays.copyOfRange(data, offset, frameData.length + 2);
        frameData.etx = data[frameData.length + 2];
        frameData.lrc = data[frameData.length + 3];
        byte lrc = getLrc(frameData);
        // A mismatch is only logged; the frame is still returned.
        if (lrc != frameData.lrc) {
            LogUtils.error(String.format("LRC = %02x; Calc LRC = %02x", frameData.lrc, lrc));
        }
        return frameData;
    }

    public byte[] form(ElecSignFrameData frameData) {
        int offset = 0;
        short len;
        if (frameData.data != null) {
            len = (short) (frameData.data.length + 2);
        } else {
            len = 2;
        }
        byte[] data = new byte[len + 4];

        data[offset++] = frameData.stx;
        data[offset++] = (byte) ((len >> 8) & 0x00FF);
        data[offset++] = (byte) (len & 0x00FF);
        data[offset++] = frameData.commandId;

        if (frameData.data != null) {
            System.arraycopy(frameData.data, 0, data, offset, frameData.data.length);
            offset += frameData.data.length;
        }
        data[offset++] = frameData.etx;
        data[offset++] = getLrc(frameData);
        return data;
    }

    public byte getLrc(ElecSignFrameData frameData) {
        byte lrc = 0x00;
        short len;
        if (frameData.data != null) {
            len = (short) (frameData.data.length + 2);
        } else {
            len = 2;
        }
        // STX is left out of the XOR; with no payload the length bytes add 0x00 and 0x02.
        lrc ^= ((len >> 8) & 0x00FF);
        lrc ^= len & 0x00FF;
        lrc ^= frameData.commandId;
        if (frameData.data != null) {
            for (byte datum : frameData.data) {
                lrc ^= datum;
            }
        }
        lrc ^= frameData.etx;
        return lrc;
    }
}
