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

    /**
     * Firmware version number `which` (key "firmwarever.<which>" of the sim file) as NUL-ended
     * ASCII in out: 0, -1 when the terminal has no such version, -2 for a bad argument.
     */
    public static int ddi_sys_get_firmwarever(byte[] out, int which) {
        if (out == null) {
            return -2;
        }
        String version = sim("firmwarever." + which);
        if (version == null) {
            return -1;
        }
        byte[] ascii = version.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        if (ascii.length >= out.length) {
            return -2;
        }
        System.arraycopy(ascii, 0, out, 0, ascii.length);
        out[ascii.length] = 0;
        return 0;
    }

    /** Open serial ports by number; each is a link to the peer of key "com.<port>". */
    private static final java.util.Map<Integer, SimLink> sComPorts = new java.util.HashMap<>();

    /** 0, -1 when no peer answers, -2 for bad settings. An open port stays as it is. */
    public static int ddi_com_open(int port, com.obmelio.ddiinterface.struct.StrComAttr attr) {
        if (attr == null || attr.getBaud() <= 0 || attr.getParity() < 0 || attr.getParity() > 2
                || attr.getDatabits() < 5 || attr.getDatabits() > 8
                || attr.getStopbits() < 1 || attr.getStopbits() > 2) {
            return -2;
        }
        synchronized (sComPorts) {
            if (sComPorts.containsKey(port)) {
                return 0;
            }
            SimLink link = SimLink.open(sim("com." + port));
            if (link == null) {
                return -1;
            }
            sComPorts.put(port, link);
            android.util.Log.i(TAG, "com" + port + " open " + attr.getBaud() + " "
                    + attr.getDatabits() + "NOE".charAt(attr.getParity()) + attr.getStopbits());
            return 0;
        }
    }

    /** The number of bytes sent, -1 when the port is closed or the peer gone, -2 for bad arguments. */
    public static int ddi_com_write(int port, byte[] data, int len) {
        if (data == null || len < 0 || len > data.length) {
            return -2;
        }
        synchronized (sComPorts) {
            SimLink link = sComPorts.get(port);
            if (link == null || !link.write(data, 0, len)) {
                return -1;
            }
            return len;
        }
    }

    /** The number of bytes read, -1 when nothing has arrived, -2 for bad arguments or a closed port. */
    public static int ddi_com_read(int port, byte[] data, int len) {
        if (data == null || len <= 0 || len > data.length) {
            return -2;
        }
        synchronized (sComPorts) {
            SimLink link = sComPorts.get(port);
            if (link == null) {
                return -2;
            }
            int n = link.read(data, 0, len);
            return n > 0 ? n : -1;
        }
    }

    public static int ddi_com_clear(int port) {
        synchronized (sComPorts) {
            SimLink link = sComPorts.get(port);
            if (link == null) {
                return -1;
            }
            link.clear();
            return 0;
        }
    }

    public static int ddi_com_close(int port) {
        synchronized (sComPorts) {
            SimLink link = sComPorts.remove(port);
            if (link == null) {
                return -1;
            }
            link.close();
            return 0;
        }
    }

    /** Open MDB slots (0 master, 2 slave); each is a link to the peer of key "mdb". */
    private static final java.util.Map<Integer, SimLink> sMdbSlots = new java.util.HashMap<>();
    /** The MDB log: bus traffic while capture is on, events up to the log level. */
    private static final java.io.ByteArrayOutputStream sMdbLog = new java.io.ByteArrayOutputStream();
    private static int sMdbLogLevel;
    private static boolean sMdbCapture;

    /**
     * The MDB commands: 0x6C70 open, 0x6C71 close, 0x6C72 write, 0x6C73 read, 0x6C74 clear
     * buffer, 0x6C75 ioctl. Requests are 4-byte big-endian numbers (slot, length, ioctl
     * sub-command and parameters), a write's data follows its length. 0 on success, -1 when no
     * peer answers or it is gone, -2 for a bad request, -7 when the slot is closed.
     */
    public static int ddi_general_interface(int cmd, int wlen, byte[] wbuf, int[] rLen, byte[] rbuf,
                                            int[] rStatus) {
        if (wbuf == null || wlen < 4 || wlen > wbuf.length || rLen == null || rLen.length == 0) {
            return -2;
        }
        java.nio.ByteBuffer request = java.nio.ByteBuffer.wrap(wbuf, 0, wlen);
        int first = request.getInt();
        rLen[0] = 0;
        synchronized (sMdbSlots) {
            if (cmd == 0x6C75) {
                return mdbIoctl(first, request, rLen, rbuf);
            }
            SimLink link = sMdbSlots.get(first);
            switch (cmd) {
                case 0x6C70:
                    if (link == null) {
                        link = SimLink.open(sim("mdb"));
                        if (link == null) {
                            mdbLog(1, "slot " + first + " open failed");
                            return -1;
                        }
                        sMdbSlots.put(first, link);
                        mdbLog(2, "slot " + first + " open");
                    }
                    return 0;
                case 0x6C71:
                    if (link == null) {
                        return -7;
                    }
                    sMdbSlots.remove(first).close();
                    mdbLog(2, "slot " + first + " close");
                    return 0;
                case 0x6C72:
                    if (wlen < 8 || request.getInt() != wlen - 8 || wlen == 8) {
                        return -2;
                    }
                    if (link == null) {
                        return -7;
                    }
                    if (!link.write(wbuf, 8, wlen - 8)) {
                        mdbLog(1, "slot " + first + " write failed");
                        return -1;
                    }
                    mdbTraffic(first, "> ", wbuf, 8, wlen - 8);
                    return 0;
                case 0x6C73:
                    if (wlen != 8 || rbuf == null) {
                        return -2;
                    }
                    if (link == null) {
                        return -7;
                    }
                    int n = link.read(rbuf, 0, Math.min(request.getInt(), rbuf.length));
                    if (n < 0) {
                        sMdbSlots.remove(first).close();
                        mdbLog(1, "slot " + first + " peer gone");
                        return -7;
                    }
                    mdbTraffic(first, "< ", rbuf, 0, n);
                    rLen[0] = n;
                    return 0;
                case 0x6C74:
                    if (link == null) {
                        return -7;
                    }
                    link.clear();
                    return 0;
                default:
                    return -2;
            }
        }
    }

    /** Sub-command 0 sets the log level, 1 turns capture off (0) or on, 2 returns log positions. */
    private static int mdbIoctl(int subCommand, java.nio.ByteBuffer parameters, int[] rLen, byte[] rbuf) {
        if (parameters.remaining() < 4) {
            return -2;
        }
        int value = parameters.getInt();
        switch (subCommand) {
            case 0:
                sMdbLogLevel = value;
                return 0;
            case 1:
                sMdbCapture = value != 0;
                return 0;
            case 2:
                // positions count from 1 and include both ends
                if (parameters.remaining() < 4 || rbuf == null || value < 1) {
                    return -2;
                }
                byte[] log = sMdbLog.toByteArray();
                int end = Math.min(parameters.getInt(), log.length);
                int n = Math.min(end - value + 1, rbuf.length);
                if (n > 0) {
                    System.arraycopy(log, value - 1, rbuf, 0, n);
                    rLen[0] = n;
                }
                return 0;
            default:
                return -2;
        }
    }

    private static void mdbLog(int level, String event) {
        if (level <= sMdbLogLevel) {
            byte[] line = (event + "\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            sMdbLog.write(line, 0, line.length);
        }
    }

    private static void mdbTraffic(int slot, String direction, byte[] data, int off, int len) {
        if (sMdbCapture && len > 0) {
            StringBuilder line = new StringBuilder(slot + direction);
            for (int i = off; i < off + len; i++) {
                line.append(String.format("%02X", data[i]));
            }
            byte[] ascii = line.append('\n').toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            sMdbLog.write(ascii, 0, ascii.length);
        }
    }

    /** Drives GPIO line `gpio` as an output at level 0 or 1, shown in the log: 0, -2 for bad arguments. */
    public static int ddi_gpio_set_output(int gpio, int level) {
        if (gpio < 0 || (level != 0 && level != 1)) {
            return -2;
        }
        android.util.Log.i(TAG, "gpio " + gpio + " level " + level);
        return 0;
    }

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
