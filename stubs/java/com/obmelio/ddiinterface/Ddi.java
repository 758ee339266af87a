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

    // The chip and PSAM slots (0 = chip, 1..4 = PSAM): a card is inserted while its ATR is in the
    // sim file ("icc.atr", "psam<n>.atr"); the driver answers only for an open slot.
    private static final boolean[] sIccOpen = new boolean[5];
    // The contactless field: open, and the card types it is powered on for (0 = off).
    private static boolean sRfOpen;
    private static int sRfPowerMask;
    // The magnetic-stripe head: open, and raw mode (tracks with their start and end sentinels).
    private static boolean sMagOpen;
    private static boolean sMagRaw;
    // The tracks of the last swipe in P2PE mode, kept inside the secure processor.
    private static String[] sSredTracks;

    private static boolean iccSlot(int slot) {
        return slot >= 0 && slot < sIccOpen.length;
    }

    public static int ddi_iccpsam_open(int slot) {
        if (!iccSlot(slot)) {
            return -1;
        }
        sIccOpen[slot] = true;
        return 0;
    }

    public static int ddi_iccpsam_close(int slot) {
        if (!iccSlot(slot)) {
            return -1;
        }
        sIccOpen[slot] = false;
        return 0;
    }

    public static int ddi_iccpsam_poweroff(int slot) {
        return iccSlot(slot) && sIccOpen[slot] ? 0 : -1;
    }

    /** -1 slot not open, 0 no card, 2 card inserted. */
    public static int ddi_iccpsam_get_status(int slot) {
        if (!iccSlot(slot) || !sIccOpen[slot]) {
            return -1;
        }
        return sim(slot == 0 ? "icc.atr" : "psam" + slot + ".atr") == null ? 0 : 2;
    }

    public static int ddi_iccpsam_ioctl_etud(byte slot, byte etu) {
        if (!iccSlot(slot) || !sIccOpen[slot]) {
            return -1;
        }
        android.util.Log.i(TAG, "slot " + slot + " ETU " + etu);
        return 0;
    }

    /** Command 0x00: the driver's version string. */
    public static int ddi_iccpsam_ioctl_for_java(int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        return cmd == 0x00 ? version("icc", outLen, out) : -1;
    }

    private static int version(String driver, int[] outLen, byte[] out) {
        byte[] text = ("sim-" + driver + "-1.0").getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, out, 0, text.length);
        outLen[0] = text.length;
        return 0;
    }

    public static int ddi_rf_open() {
        sRfOpen = true;
        return 0;
    }

    public static int ddi_rf_close() {
        sRfOpen = false;
        sRfPowerMask = 0;
        return 0;
    }

    /** Mask bits: 0x01 type A, 0x02 type B, 0x04 FeliCa, 0x100 SRT512, 0x200 CTS512. */
    public static int ddi_rf_poweron(int mask) {
        if (!sRfOpen) {
            return -1;
        }
        sRfPowerMask = mask;
        return 0;
    }

    public static int ddi_rf_poweroff() {
        sRfPowerMask = 0;
        return 0;
    }

    public static int ddi_rf_remove() {
        return sRfOpen ? 0 : -1;
    }

    /**
     * The "rf.status" of the card in the field when the field is powered on for its type: 2 several
     * cards, 3 type A CPU, 4 type B CPU, 7 FeliCa, 0x601 SRT512, 0x602 CTS512, other values above 1
     * a type A memory card; 0 no card.
     */
    public static int ddi_rf_get_status() {
        String value = sim("rf.status");
        if (sRfPowerMask == 0 || value == null) {
            return 0;
        }
        int status = Integer.decode(value.trim());
        int needed;
        switch (status) {
            case 2:
                return 2;
            case 4:
                needed = 0x02;
                break;
            case 7:
                needed = 0x04;
                break;
            case 0x601:
                needed = 0x100;
                break;
            case 0x602:
                needed = 0x200;
                break;
            default:
                needed = 0x01;
                break;
        }
        return status > 1 && (sRfPowerMask & needed) != 0 ? status : 0;
    }

    private static boolean rfTypeA() {
        int status = ddi_rf_get_status();
        return status > 2 && status != 4 && status != 7 && status < 0x601;
    }

    public static int ddi_rf_ioctl_Sak(byte[] sak) {
        if (!rfTypeA()) {
            return -1;
        }
        sak[0] = (byte) Integer.parseInt(sim("rf.sak"), 16);
        return 0;
    }

    public static int ddi_rf_ioctl_picc_info(com.obmelio.ddiinterface.struct.StrPiccAInfo info) {
        if (!rfTypeA()) {
            return -1;
        }
        info.setUid(com.dorvovan.common.ByteUtils.hexString2ByteArray(sim("rf.uid")));
        info.setSak((byte) Integer.parseInt(sim("rf.sak"), 16));
        info.setAtqa(com.dorvovan.common.ByteUtils.hexString2ByteArray(sim("rf.atqa")));
        String ats = sim("rf.ats");
        if (ats != null) {
            info.setAts(com.dorvovan.common.ByteUtils.hexString2ByteArray(ats));
        }
        return 0;
    }

    public static int ddi_rf_ioctl_picc_info(com.obmelio.ddiinterface.struct.StrPiccBInfo info) {
        int status = ddi_rf_get_status();
        if (status != 4 && status != 0x601 && status != 0x602) {
            return -1;
        }
        info.setAtqb(com.dorvovan.common.ByteUtils.hexString2ByteArray(sim("rf.atqb")));
        info.setAttr_rsp(com.dorvovan.common.ByteUtils.hexString2ByteArray(sim("rf.attrib")));
        return 0;
    }

    public static int ddi_rf_iotrl_felica_set_syscode(byte[] sysCode) {
        return sRfOpen ? 0 : -1;
    }

    public static int ddi_rf_iotrl_felica_set_reqcode(byte reqCode) {
        return sRfOpen ? 0 : -1;
    }

    /** Command 0x00: the driver's version string; 0x10: automatic activation on power-on. */
    public static int ddi_rf_ioctl_for_java(int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        switch (cmd) {
            case 0x00:
                return version("rf", outLen, out);
            case 0x10:
                return sRfOpen ? 0 : -1;
            default:
                return -1;
        }
    }

    public static int ddi_mag_open() {
        sMagOpen = true;
        return 0;
    }

    public static int ddi_mag_close() {
        sMagOpen = false;
        return 0;
    }

    public static int ddi_mag_clear() {
        return sMagOpen ? 0 : -1;
    }

    /** Command 0x15: raw track data on (1) or off (0). */
    public static int ddi_mag_ioctl_for_java(int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        if (cmd != 0x15 || !sMagOpen) {
            return -1;
        }
        sMagRaw = in[0] == 1;
        return 0;
    }

    /**
     * A swipe is the tracks "mag.track1".."mag.track3" of the sim file, with the track status bytes
     * "mag.status" (six hex digits, tracks 1 to 3; default all read). Returns the status bytes and
     * the NUL-terminated tracks; -8 for a bad swipe ("mag.bad=true"); -1 when nothing is swiped. In
     * P2PE mode the tracks stay in the secure processor and the result is -40.
     */
    public static int ddi_mag_read(byte[] t1, byte[] t2, byte[] t3) {
        if (!sMagOpen) {
            return -1;
        }
        if ("true".equals(sim("mag.bad"))) {
            return -8;
        }
        String[] tracks = {sim("mag.track1"), sim("mag.track2"), sim("mag.track3")};
        if (tracks[0] == null && tracks[1] == null && tracks[2] == null) {
            return -1;
        }
        if (ddi_sys_get_sred_state() == 0) {
            sSredTracks = tracks;
            return -40;
        }
        byte[][] buffers = {t1, t2, t3};
        for (int i = 0; i < 3; i++) {
            String track = tracks[i];
            if (track != null && sMagRaw) {
                track = (i == 0 ? "%" : ";") + track + "?";
            }
            byte[] data = track == null ? new byte[0] : track.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            System.arraycopy(data, 0, buffers[i], 0, data.length);
            buffers[i][data.length] = 0;
        }
        String status = sim("mag.status");
        return status == null || sMagRaw ? 0 : Integer.parseInt(status, 16);
    }

    /** 0 when the sim file sets "sred=on" (P2PE mode), else 1. */
    public static int ddi_sys_get_sred_state() {
        return "on".equals(sim("sred")) ? 0 : 1;
    }

    /** 0 when the sim file sets "sred.whitelist=true". */
    public static int ddi_sys_check_app_sred_whitelist() {
        return "true".equals(sim("sred.whitelist")) ? 0 : 1;
    }

    /** The PAN of the last P2PE swipe with all but preLen leading and sufLen trailing digits masked. */
    public static int ddi_security_sred_pan_mask(int preLen, int sufLen, int[] outLen, byte[] out) {
        String pan = sredField(0);
        if (pan == null || preLen < 0 || sufLen < 0 || preLen + sufLen > pan.length()) {
            return -1;
        }
        StringBuilder masked = new StringBuilder(pan.substring(0, preLen));
        for (int i = preLen; i < pan.length() - sufLen; i++) {
            masked.append('*');
        }
        masked.append(pan.substring(pan.length() - sufLen));
        byte[] data = masked.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(data, 0, out, 0, data.length);
        outLen[0] = data.length;
        return 0;
    }

    /**
     * A field of the last P2PE swipe (type 0 PAN, 1..3 tracks, 4 expiry in plaintext, 5 expiry; a
     * keyed-in CVV, types 6 and 7, is not simulated), between the left and right data, padded to
     * whole blocks with the padding character (padding mode 1) and encrypted with the key "sred.key"
     * of the sim file (hex): AES when algorithm is 1, else triple DES; CBC with the IV when
     * cipherMode is 1, else ECB.
     */
    public static int ddi_security_sred_read_cipher(int cipherType, int algType, int keyScheme, int groupIdx,
                                                    int keyIdx, int algorithm, int dukptMode, int cipherMode,
                                                    byte[] iv, int leftLen, byte[] left, int rightLen,
                                                    byte[] right, int paddingMode, byte paddingChar,
                                                    int[] outLen, byte[] out) {
        String field = sredField(cipherType);
        if (field == null) {
            return -1;
        }
        byte[] data = field.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        if (cipherType != 4) {
            String key = sim("sred.key");
            if (key == null) {
                return -1;
            }
            java.io.ByteArrayOutputStream plain = new java.io.ByteArrayOutputStream();
            plain.write(left == null ? new byte[0] : left, 0, leftLen);
            plain.write(data, 0, data.length);
            plain.write(right == null ? new byte[0] : right, 0, rightLen);
            int block = algorithm == 1 ? 16 : 8;
            while (paddingMode == 1 && plain.size() % block != 0) {
                plain.write(paddingChar);
            }
            if (plain.size() % block != 0) {
                return -1;
            }
            try {
                String cipherName = algorithm == 1 ? "AES" : "DESede";
                byte[] keyBytes = com.dorvovan.common.ByteUtils.hexString2ByteArray(key);
                if (algorithm != 1 && keyBytes.length == 16) {
                    keyBytes = java.util.Arrays.copyOf(keyBytes, 24);
                    System.arraycopy(keyBytes, 0, keyBytes, 16, 8);
                }
                javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
                        cipherName + (cipherMode == 1 ? "/CBC/NoPadding" : "/ECB/NoPadding"));
                javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(keyBytes, cipherName);
                if (cipherMode == 1) {
                    cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec,
                            new javax.crypto.spec.IvParameterSpec(java.util.Arrays.copyOf(iv, block)));
                } else {
                    cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec);
                }
                data = cipher.doFinal(plain.toByteArray());
            } catch (java.security.GeneralSecurityException e) {
                android.util.Log.e(TAG, "sred cipher", e);
                return -1;
            }
        }
        if (data.length > out.length) {
            return -1;
        }
        System.arraycopy(data, 0, out, 0, data.length);
        outLen[0] = data.length;
        return 0;
    }

    /** Encryption by customer rules is not simulated: always fails. */
    public static int ddi_security_sred_read_cipher_transArmor(int algType, int keyScheme, int groupIdx,
                                                               int keyIdx, int algorithm, int dukptMode,
                                                               int cipherMode, byte[] iv, int rulesLen,
                                                               byte[] rules, int paddingMode, byte paddingChar,
                                                               int[] outLen, byte[] out) {
        return -1;
    }

    /** A field of the last P2PE swipe by cipher type, or null. */
    private static String sredField(int cipherType) {
        if (sSredTracks == null) {
            return null;
        }
        String tk2 = sSredTracks[1];
        int sep = tk2 == null ? -1 : tk2.indexOf('=');
        switch (cipherType) {
            case 0:
                return sep > 0 ? tk2.substring(0, sep) : null;
            case 1:
            case 2:
            case 3:
                return sSredTracks[cipherType - 1];
            case 4:
            case 5:
                return sep > 0 && tk2.length() >= sep + 5 ? tk2.substring(sep + 1, sep + 5) : null;
            default:
                return null;
        }
    }

    // ---- NFC listen mode (issue 7)

    // ---- printer (issue 8)

    // ---- secure processor, PIN pad (issues 9, 10)

    // ---- EMV support (issue 11)
}
