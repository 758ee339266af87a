/*
 * Encodes and decodes integers for ISO 8583 length prefixes and numeric fields in three forms
 * chosen by LenType: big-endian binary (HEX), decimal ASCII digits (ASC), and packed BCD (any
 * other value). readNumber copies a slice out of a message and hands it to bytesToInt,
 * parseAsciiNumber or bcdToInt. encodeNumber is its counterpart and writes a fixed output length
 * through intToBytes, intToAsciiBytes or intToBcd. All methods are static and keep no state.
 */
package cn.dorvovan.protocol.iso8583.codec;

import cn.dorvovan.protocol.iso8583.LenType;

import java.util.Arrays;

public class NumericCodec {

    /**
     * ASCII数字串转整型，含非数字字符时返回0
     */
    public static int parseAsciiNumber(byte[] buff) {
        if (buff == null) {
            return 0;
        }
        // Builds the value left to right, so "305" gives 3, then 30, then 305; digit strings above
        // Integer.MAX_VALUE wrap with no check.
        int a = 0;
        for (int i = 0; i < buff.length; i++) {
            // Any non-digit, including a sign or space, makes the whole result 0, the same as a
            // real zero or an empty array.
            if (buff[i] < '0' || buff[i] > '9') {
                return 0;
            }
            a = a * 10 + (buff[i] - '0');
        }
        return a;
    }

    /**
     * 按长度编码方式读取数字，越界时返回-1
     */
    public static int readNumber(byte[] msg, int index, int length, LenType lengthCoding) {
        // Returns -1 only when the field would run past the end of msg; index and length are
        // otherwise used as given.
        if (index + length > msg.length) {
            return -1;
        }
        byte buff[] = Arrays.copyOfRange(msg, index, index + length);
        // HEX is read big-endian, matching encodeNumber's HEX branch, so a value written by one is
        // read back by the other.
        switch (lengthCoding) {
            case HEX:
                return bytesToInt(buff, true);
            case ASC:
                return parseAsciiNumber(buff);
            default:
                return bcdToInt(buff);
        }
    }

    /**
     * 字节数组转整型
     */
    public static int bytesToInt(byte[] b, boolean bigEndian) {
        int n = 0;
        if (b == null) {
            return n;
        }
        int i = 0;
        // When true, the first byte is most significant, so {0x01,0x02} gives 258; when false, the
        // last byte is, giving 513. With more than four bytes the earliest bytes are shifted out
        // of the int.
        if (bigEndian) { // 主机为高字节序
            while (i < b.length) {
                n <<= 8;
                n += b[i] & 0xFF;
                i++;
            }
        } else { // 主机为低字节序
            while (i < b.length) {
                n <<= 8;
                n += b[b.length - i - 1] & 0xFF;
                i++;
            }
        }
        return n;
    }

    /**
     * 整型数字转ASCII字节数组
     */
    public static byte[] intToAsciiBytes(int n, int l) {
        byte[] b = new byte[l];
        if (l == 0) {
            return b;
        }
        // Writes decimal digits from the right, so 42 with l=4 gives "0042"; digits that do not
        // fit are dropped, so 12345 with l=3 gives "345".
        for (int i = 0; i < b.length; i++) {
            b[b.length - i - 1] = (byte) ((n % 10) + '0');
            n = n / 10;
        }
        return b;
    }

    /**
     * 整型数字转int字节数组，根据isBigEnding决定字节序
     *
     * @param value       整型数
     * @param len         转换得到的字节数组长度
     * @param isBigEnding 是否大端字节序
     */
    public static byte[] intToBytes(int value, int len, boolean isBigEnding) {
        byte[] b = new byte[len];
        if (len == 0) {
            return b;
        }
        int i = 0;
        // Big-endian puts the low byte last, so 258 with len 2 gives {0x01,0x02}, while
        // little-endian gives {0x02,0x01}.
        if (isBigEnding) {
            //如果是大端字节序
            for (i = 0; i < b.length; i++) {
                b[b.length - i - 1] = (byte) (value & 0xFF);
                value >>= 8;
            }
        } else {
            //如果是小端字节序
            for (i = 0; i < b.length; i++) {
                b[i] = (byte) (value & 0xFF);
                value >>= 8;
            }
        }
        return b;
    }

    /**
     * 数字转字节
     */
    public static byte[] encodeNumber(int value, LenType type, int len) {
        // len fixes the output size in every branch, so a value too large for it loses its high
        // digits or bytes.
        switch (type) {
            case HEX:
                return intToBytes(value, len, true);
            case ASC:
                return intToAsciiBytes(value, len);
            default: // BCD
                return intToBcd(value, len);
        }
    }

    /**
     * String转字节数组
     *
     * @param input 数据
     */
    public static byte[] stringToBytes(String input) {
        // Uses the platform default charset.
        return input.getBytes();
    }

    /**
     * BCD转int
     */
    public static int bcdToInt(byte b[]) {
        int p = 0;
        for (int i = 0; i < b.length; i++) {
            // Each byte holds two decimal digits with the high nibble first, so {0x12,0x34} gives
            // 12 and then 1234.
            p = p * 100 + ((b[i] & 0xFF) / 16) * 10 + (b[i] & 0xFF) % 16;
        }
        return p;
    }

    /**
     * 整型数字转bcd数组
     */
    public static byte[] intToBcd(int n, int len) {
        byte[] dest = new byte[len];
        if (len == 0) {
            return dest;
        }
        // Each pass packs two decimal digits, taken from the right, into one byte, so 1234 with
        // len 3 gives {0x00,0x12,0x34}; extra high digits are dropped.
        for (int i = 0; i < dest.length; i++) {
            dest[dest.length - i - 1] = (byte) (n % 10);
            n = n / 10;
            int h = n % 10;
            // The low nibble is at most 9, so adding the shifted tens digit only fills the high
            // nibble.
            dest[dest.length - i - 1] += (byte) (h << 4) & 0xFF;
            n = n / 10;
        }
        return dest;
    }
}
