/*
 * BER-TLV helpers: build a tag-length-value item from a hex tag and a value, and find the values of
 * a tag in hex TLV data (constructed items are searched inside).
 */
package com.dorvovan.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TlvUtils {

    /** Tag bytes, BER length (short or 0x81/0x82 form) and value. */
    public static byte[] getTLVData(String tagHex, byte[] value) {
        byte[] tag = ByteUtils.hexString2ByteArray(tagHex);
        int len = value.length;
        byte[] length = len < 0x80 ? new byte[]{(byte) len}
                : len < 0x100 ? new byte[]{(byte) 0x81, (byte) len}
                : new byte[]{(byte) 0x82, (byte) (len >> 8), (byte) len};
        byte[] out = new byte[tag.length + length.length + len];
        System.arraycopy(tag, 0, out, 0, tag.length);
        System.arraycopy(length, 0, out, tag.length, length.length);
        System.arraycopy(value, 0, out, tag.length + length.length, len);
        return out;
    }

    /** Appends the TLV item to the buffer and returns it. */
    public static byte[] getTLVData(AutoIncreaseBuffer buffer, String tagHex, byte[] value) {
        byte[] tlv = getTLVData(tagHex, value);
        buffer.append(tlv);
        return tlv;
    }

    /** Hex values of every item with the given tag; empty when there is none or the data is malformed. */
    public static List<String> decodingTLV(String tlvHex, String tagHex) {
        List<String> values = new ArrayList<>();
        byte[] data = ByteUtils.hexString2ByteArray(tlvHex);
        if (data != null && tagHex != null) {
            find(data, 0, data.length, tagHex.toUpperCase(), values);
        }
        return values;
    }

    private static void find(byte[] data, int pos, int end, String tagHex, List<String> values) {
        while (pos < end) {
            int tagStart = pos;
            boolean constructed = (data[pos] & 0x20) != 0;
            if ((data[pos++] & 0x1F) == 0x1F) {
                while (pos < end && (data[pos++] & 0x80) != 0) {
                    // subsequent tag bytes
                }
            }
            int tagEnd = pos;
            if (pos >= end) {
                return;
            }
            int len = data[pos++] & 0xFF;
            if (len > 0x80) {
                int count = len & 0x7F;
                len = 0;
                for (int i = 0; i < count && pos < end; i++) {
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
            }
            if (pos + len > end) {
                return;
            }
            if (ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, tagStart, tagEnd)).equals(tagHex)) {
                values.add(ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, pos, pos + len)));
            } else if (constructed) {
                find(data, pos, pos + len, tagHex, values);
            }
            pos += len;
        }
    }
}
