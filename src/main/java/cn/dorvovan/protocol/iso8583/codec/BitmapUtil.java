/*
 * Bit access on an ISO 8583 bitmap, most significant bit first: bit 0 is the high bit of byte 0.
 */
package cn.dorvovan.protocol.iso8583.codec;

public class BitmapUtil {

    public static void setBit(byte[] bits, int index, boolean on) {
        int mask = 0x80 >> (index % 8);
        if (on) {
            bits[index / 8] |= (byte) mask;
        } else {
            bits[index / 8] &= (byte) ~mask;
        }
    }
}
