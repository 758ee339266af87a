package com.dorvovan.dexlib;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** The vending machine's side of DEX/UCS for scripted test peers. */
public class DexFrames {
    public static final byte[] DLE0 = {0x10, 0x30};
    public static final byte[] DLE1 = {0x10, 0x31};

    /** CRC-16 of the block check, computed here independently of the library. */
    public static int crc16(String data) {
        int crc = 0;
        for (byte b : data.getBytes(StandardCharsets.US_ASCII)) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    public static byte[] frame(int start, String data, int end) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x10);
        f.write(start);
        f.writeBytes(data.getBytes(StandardCharsets.US_ASCII));
        f.write(0x10);
        f.write(end);
        int crc = crc16(data + (char) end);
        f.write(crc & 0xFF);
        f.write(crc >> 8);
        return f.toByteArray();
    }

    public static byte[] take(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /** Phases A and B: the terminal's handshake as master in the given mode, then the machine's own. */
    public static void handshakes(DataInputStream in, OutputStream out, char mode) throws IOException {
        assertArrayEquals(new byte[]{0x05}, take(in, 1));
        out.write(DLE0);
        assertArrayEquals(frame(0x01, String.format("%-10s", "UN20") + mode + "R01L01", 0x03), take(in, 23));
        out.write(DLE1);
        assertArrayEquals(new byte[]{0x04}, take(in, 1));
        out.write(0x05);
        assertArrayEquals(DLE0, take(in, 2));
        out.write(frame(0x01, "00VMC0000001R00L06", 0x03));
        assertArrayEquals(DLE1, take(in, 2));
        out.write(0x04);
    }
}
