package com.dorvovan.dexlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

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

    /**
     * Phases A to C of a transfer to the machine: the handshakes, a quiet moment after the
     * terminal's ENQ, then each block acknowledged after its CRC is checked, until EOT. Returns the
     * joined data; each block's end byte goes to ends.
     */
    public static String receiveBlocks(DataInputStream in, OutputStream out, List<Integer> ends)
            throws IOException, InterruptedException {
        handshakes(in, out, 'S');
        assertArrayEquals(new byte[]{0x05}, take(in, 1));
        Thread.sleep(300); // the terminal reads nothing at first
        StringBuilder text = new StringBuilder();
        byte[] ack = DLE0;
        while (true) {
            out.write(ack);
            int first = in.read();
            if (first == 0x04) {
                return text.toString();
            }
            assertArrayEquals(new byte[]{0x10, 0x02}, new byte[]{(byte) first, (byte) in.read()});
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int b = in.read(); b != 0x10; b = in.read()) {
                data.write(b);
            }
            int end = in.read();
            int crc = in.read() | in.read() << 8;
            String piece = data.toString(StandardCharsets.US_ASCII);
            assertEquals(crc16(piece + (char) end), crc);
            text.append(piece);
            ends.add(end);
            ack = ack == DLE0 ? DLE1 : DLE0;
        }
    }

    /** Phases A and B as reader, then the audit sent in two blocks (ETB, then ETX) and the end. */
    public static void sendAudit(DataInputStream in, OutputStream out, String block1, String block2)
            throws IOException, InterruptedException {
        handshakes(in, out, 'R');
        Thread.sleep(50);
        out.write(0x05);
        assertArrayEquals(DLE0, take(in, 2));
        out.write(frame(0x02, block1, 0x17));
        assertArrayEquals(DLE1, take(in, 2));
        out.write(frame(0x02, block2, 0x03));
        assertArrayEquals(DLE0, take(in, 2));
        out.write(0x04);
    }
}
