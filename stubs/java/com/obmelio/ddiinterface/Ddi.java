/*
 * Stand-in for the terminal's native device interface (a JNI library on the real terminal). It
 * simulates one terminal. Its input is the properties file named by the system property
 * "ddi.sim", read afresh on each call, so a run or a test changes what is inserted, swiped or
 * tapped by rewriting that file. Serial ports and the MDB slot are TCP connections to a peer on
 * this machine ("com.<port>" or "mdb" = "127.0.0.1:<tcp port>"). What a person would see on the
 * device is logged with the tag "Ddi".
 */
package com.obmelio.ddiinterface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Ddi {

    static final String TAG = "Ddi";

    /** The value of the key in the ddi.sim file, or null when the file or the key is missing. */
    public static String sim(String key) {
        String path = System.getProperty("ddi.sim");
        if (path == null) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        return properties.getProperty(key);
    }

    // ---- system, serial ports, MDB and GPIO (issue 3)

    // ---- card slots: chip, contactless, magnetic stripe, SRED (issue 6)

    // ---- NFC listen mode (issue 7)

    // ---- printer (issue 8)

    /**
     * Prints a one-bit BMP (the last byte after the image is the print type) with the given line
     * spacing: the printed size and the number of black dots are logged. Returns 0, or -1 when
     * the buffer holds no one-bit BMP.
     */
    public static int ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(byte[] bmp, int spacing) {
        if (bmp == null || bmp.length < 62 || bmp[0] != 'B' || bmp[1] != 'M' || bmp[28] != 1) {
            return -1;
        }
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(bmp).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int offset = header.getInt(10);
        int width = header.getInt(18);
        int height = header.getInt(22);
        int rowBytes = ((width + 31) / 32) * 4;
        if (width <= 0 || height <= 0 || offset + rowBytes * height > bmp.length) {
            return -1;
        }
        int black = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                if ((bmp[offset + row * rowBytes + col / 8] & (0x80 >> (col % 8))) == 0) {
                    black++;
                }
            }
        }
        android.util.Log.i(TAG, "printer: " + width + "x" + height + " dots, " + black + " black, spacing " + spacing);
        return 0;
    }

    // ---- secure processor, PIN pad (issues 9, 10)

    // ---- EMV support (issue 11)
}
