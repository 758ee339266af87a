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

    // Tag emulation: ddi_rf_ioctl_for_java 0x50 configures the emulated tag (UID, SENS_RES,
    // SEL_RES and, in fast mode, the tag image the driver serves itself); powered on with mask
    // 0x80000000 the field listens. A reader in the field sends the commands listed in the sim
    // file ("nfc.reader", hex without CRC, comma-separated, e.g. "3004,5000"), one a status poll,
    // each list from its start after a configuration or a change of the list. While commands are
    // left the status is 0x14 (SEL_RES without ISO-DEP, T2T) or 0x15 (T4T), else 0. In fast mode
    // READ (30 <block>) is answered with 16 bytes of the image from block * 4, wrapping; without
    // an image 0x51 hands the command (with its CRC_A) to the caller, 0x52 takes the answer. What
    // the reader receives is logged: "reader <command> -> <answer>".
    private static byte[] sListenImage;
    private static int sListenStatus;
    private static String sReaderList;
    private static int sReaderNext;
    private static String sReaderCommand;

    public static int ddi_ddi_sys_init() {
        return 0;
    }

    /** The listen-mode commands of ddi_rf_ioctl_for_java: 0x50 config, 0x51 get command, 0x52 set response. */
    static int listenIoctl(int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        switch (cmd) {
            case 0x50: {
                int uidLength = in[11];
                sListenStatus = (in[14] & 0x20) == 0 ? 0x14 : 0x15;
                sListenImage = null;
                if (inLen > 80) {
                    int length = (in[78] & 0xFF) << 8 | (in[79] & 0xFF);
                    sListenImage = java.util.Arrays.copyOfRange(in, 80, 80 + length);
                }
                sReaderList = null;
                outLen[0] = 0;
                android.util.Log.i(TAG, "emulating tag, UID " + listenHex(java.util.Arrays.copyOfRange(in, 1, 1 + uidLength))
                        + " SENS_RES " + listenHex(java.util.Arrays.copyOfRange(in, 12, 14)) + " SEL_RES " + listenHex(new byte[]{in[14]}));
                return 0;
            }
            case 0x51: {
                String command = nextReaderCommand();
                if (command == null) {
                    return -1;
                }
                sReaderCommand = command;
                byte[] bytes = crcA(listenBytes(command));
                System.arraycopy(bytes, 0, out, 0, bytes.length);
                outLen[0] = bytes.length;
                return 0;
            }
            case 0x52:
                android.util.Log.i(TAG, "reader " + sReaderCommand + " -> " + listenHex(java.util.Arrays.copyOf(in, inLen)));
                return 0;
            default:
                return -1;
        }
    }

    /** The status while listening; in fast mode the driver answers one reader command here. */
    static int listenStatus() {
        String list = sim("nfc.reader");
        if (list == null || !list.equals(sReaderList)) {
            sReaderList = list;
            sReaderNext = 0;
        }
        if (list == null || sReaderNext >= list.split(",").length) {
            return 0;
        }
        if (sListenImage != null) {
            String command = nextReaderCommand();
            byte[] bytes = listenBytes(command);
            String answer = "NAK";
            if (bytes.length == 2 && bytes[0] == 0x30 && sListenImage.length > 0) {
                byte[] data = new byte[16];
                for (int i = 0; i < 16; i++) {
                    data[i] = sListenImage[((bytes[1] & 0xFF) * 4 + i) % sListenImage.length];
                }
                answer = listenHex(data);
            } else if (bytes.length == 2 && bytes[0] == 0x50 && bytes[1] == 0x00) {
                answer = "halt";
            }
            android.util.Log.i(TAG, "reader " + command + " -> " + answer);
        }
        return sListenStatus;
    }

    private static String nextReaderCommand() {
        if (sReaderList == null) {
            return null;
        }
        String[] commands = sReaderList.split(",");
        return sReaderNext < commands.length ? commands[sReaderNext++].trim() : null;
    }

    /** The frame with its ISO 14443-3 A CRC appended, least significant byte first. */
    private static byte[] crcA(byte[] frame) {
        int crc = 0x6363;
        for (byte b : frame) {
            int ch = (b ^ crc) & 0xFF;
            ch = (ch ^ (ch << 4)) & 0xFF;
            crc = ((crc >> 8) ^ (ch << 8) ^ (ch << 3) ^ (ch >> 4)) & 0xFFFF;
        }
        byte[] out = java.util.Arrays.copyOf(frame, frame.length + 2);
        out[frame.length] = (byte) crc;
        out[frame.length + 1] = (byte) (crc >> 8);
        return out;
    }

    private static byte[] listenBytes(String text) {
        return com.dorvovan.common.ByteUtils.hexString2ByteArray(text);
    }

    private static String listenHex(byte[] data) {
        return com.dorvovan.common.ByteUtils.byteArray2HexString(data);
    }

    // ---- printer (issue 8)

    // ---- secure processor, PIN pad (issues 9, 10)

    // ---- EMV support (issue 11)
}
