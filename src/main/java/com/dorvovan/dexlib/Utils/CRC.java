/*
 * Block check of DEX/UCS frames: CRC-16 with polynomial 0x8005, reflected, initial value 0 and no
 * final XOR (CRC-16/ARC). Each char of the text counts as one byte (its low 8 bits), so a frame
 * received as text, CRC bytes included, checks to 0.
 */
package com.dorvovan.dexlib.Utils;

public class CRC {

    public static int crcStr(String s) {
        int crc = 0;
        for (int i = 0; i < s.length(); i++) {
            crc ^= s.charAt(i) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * The char's low byte, unencoded.
     */
    public static byte[] chartobyte(char c) {
        return new byte[]{(byte) c};
    }

    /**
     * One char per byte, 0x00 to 0xFF.
     */
    public static String byteArraytoString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length);
        for (byte value : b) {
            sb.append((char) (value & 0xFF));
        }
        return sb.toString();
    }
}
