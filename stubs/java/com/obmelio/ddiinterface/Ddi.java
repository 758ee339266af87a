/*
 * Stand-in for the terminal's native device interface (a JNI library on the real terminal). It
 * simulates one terminal. Its input is the properties file named by the system property
 * "ddi.sim", read afresh on each call, so a run or a test changes what is inserted, swiped or
 * tapped by rewriting that file. Serial ports and the MDB slot are TCP connections to a peer on
 * this machine ("com.<port>" or "mdb" = "127.0.0.1:<tcp port>"). What a person would see on the
 * device is logged with the tag "Ddi".
 */
package com.obmelio.ddiinterface;

import android.util.Log;

import com.dorvovan.common.ByteUtils;
import com.obmelio.ddiinterface.struct.StrComAttr;
import com.obmelio.ddiinterface.struct.StrPiccAInfo;
import com.obmelio.ddiinterface.struct.StrPiccBInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Ddi {

    static final String TAG = "Ddi";

    /** The value of the key in the ddi.sim file, or null when the file or the key is missing. */
    public static String sim(String key) {
        return simFile().getProperty(key);
    }

    /** The keys of the ddi.sim file; none when it is missing. */
    private static Properties simFile() {
        Properties properties = new Properties();
        String path = System.getProperty("ddi.sim");
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                properties.load(in);
            } catch (IOException e) {
                properties.clear();
            }
        }
        return properties;
    }

    // ---- system, serial ports, MDB and GPIO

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
        byte[] ascii = version.getBytes(StandardCharsets.US_ASCII);
        if (ascii.length >= out.length) {
            return -2;
        }
        System.arraycopy(ascii, 0, out, 0, ascii.length);
        out[ascii.length] = 0;
        return 0;
    }

    /** Open serial ports by number; each is a link to the peer of key "com.<port>". */
    private static final Map<Integer, SimLink> sComPorts = new HashMap<>();

    /** 0, -1 when no peer answers, -2 for bad settings. An open port stays as it is. */
    public static int ddi_com_open(int port, StrComAttr attr) {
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
            Log.i(TAG, "com" + port + " open " + attr.getBaud() + " "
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
    private static final Map<Integer, SimLink> sMdbSlots = new HashMap<>();
    /** The MDB log: bus traffic while capture is on, events up to the log level. */
    private static final ByteArrayOutputStream sMdbLog = new ByteArrayOutputStream();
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
        ByteBuffer request = ByteBuffer.wrap(wbuf, 0, wlen);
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

    /** Sub-command 0 sets the log level, 1 turns capture off (0) or on, 2 returns the log between two positions. */
    private static int mdbIoctl(int subCommand, ByteBuffer parameters, int[] rLen, byte[] rbuf) {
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
            byte[] line = (event + "\n").getBytes(StandardCharsets.US_ASCII);
            sMdbLog.write(line, 0, line.length);
        }
    }

    private static void mdbTraffic(int slot, String direction, byte[] data, int off, int len) {
        if (sMdbCapture && len > 0) {
            StringBuilder line = new StringBuilder(slot + direction);
            for (int i = off; i < off + len; i++) {
                line.append(String.format("%02X", data[i]));
            }
            byte[] ascii = line.append('\n').toString().getBytes(StandardCharsets.US_ASCII);
            sMdbLog.write(ascii, 0, ascii.length);
        }
    }

    /** Drives GPIO line `gpio` as an output at level 0 or 1, shown in the log: 0, -2 for bad arguments. */
    public static int ddi_gpio_set_output(int gpio, int level) {
        if (gpio < 0 || (level != 0 && level != 1)) {
            return -2;
        }
        Log.i(TAG, "gpio " + gpio + " level " + level);
        return 0;
    }

    // ---- card slots: chip, contactless, magnetic stripe, SRED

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

    /** The ATR of the card in the chip or PSAM slot, null when there is none. */
    private static String atr(int slot) {
        return sim(slot == 0 ? "icc.atr" : "psam" + slot + ".atr");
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
        return atr(slot) == null ? 0 : 2;
    }

    public static int ddi_iccpsam_ioctl_etud(byte slot, byte etu) {
        if (!iccSlot(slot) || !sIccOpen[slot]) {
            return -1;
        }
        Log.i(TAG, "slot " + slot + " ETU " + etu);
        return 0;
    }

    /** Command 0x00: the driver's version string. */
    public static int ddi_iccpsam_ioctl_for_java(int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        return cmd == 0x00 ? version("icc", outLen, out) : -1;
    }

    private static int version(String driver, int[] outLen, byte[] out) {
        byte[] text = ("sim-" + driver + "-1.0").getBytes(StandardCharsets.US_ASCII);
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
     * a type A memory card; 0 no card. A poll of the field takes a millisecond, as on the terminal.
     */
    public static int ddi_rf_get_status() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if ((sRfPowerMask & 0x80000000) != 0) {
            return listenStatus(); // tag emulation
        }
        if (sRfPowerMask == 0) {
            return 0;
        }
        int status = rfStatus();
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

    /** The "rf.status" of the sim file, 0 when it is missing. */
    private static int rfStatus() {
        String value = sim("rf.status");
        return value == null ? 0 : Integer.decode(value.trim());
    }

    private static boolean rfTypeA() {
        int status = ddi_rf_get_status();
        return status > 2 && status != 4 && status != 7 && status < 0x601;
    }

    /** The bytes of a hex key of the sim file; none when it is missing. */
    private static byte[] simBytes(String key) {
        String value = sim(key);
        return value == null ? new byte[0] : ByteUtils.hexString2ByteArray(value.trim());
    }

    public static int ddi_rf_ioctl_Sak(byte[] sak) {
        byte[] value = simBytes("rf.sak");
        if (!rfTypeA() || value.length != 1) {
            return -1;
        }
        sak[0] = value[0];
        return 0;
    }

    public static int ddi_rf_ioctl_picc_info(StrPiccAInfo info) {
        byte[] sak = simBytes("rf.sak");
        if (!rfTypeA() || sak.length != 1) {
            return -1;
        }
        info.setUid(simBytes("rf.uid"));
        info.setSak(sak[0]);
        info.setAtqa(simBytes("rf.atqa"));
        info.setAts(simBytes("rf.ats"));
        return 0;
    }

    public static int ddi_rf_ioctl_picc_info(StrPiccBInfo info) {
        int status = ddi_rf_get_status();
        if (status != 4 && status != 0x601 && status != 0x602) {
            return -1;
        }
        info.setAtqb(simBytes("rf.atqb"));
        info.setAttr_rsp(simBytes("rf.attrib"));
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
            case 0x50:
            case 0x51:
            case 0x52:
                return sRfOpen ? listenIoctl(cmd, inLen, in, outLen, out) : -1; // tag emulation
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
            byte[] data = track == null ? new byte[0] : track.getBytes(StandardCharsets.US_ASCII);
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
        byte[] data = masked.toString().getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(data, 0, out, 0, data.length);
        outLen[0] = data.length;
        return 0;
    }

    /**
     * A field of the last P2PE swipe or keyed-in card (type 0 PAN, 1..3 tracks, 4 expiry in
     * plaintext, 5 expiry, 6 CVV, 7 CVV in plaintext), between the left and right data, padded to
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
        byte[] data = field.getBytes(StandardCharsets.US_ASCII);
        if (cipherType != 4 && cipherType != 7) {
            String key = sim("sred.key");
            if (key == null) {
                return -1;
            }
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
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
                byte[] keyBytes = ByteUtils.hexString2ByteArray(key);
                if (algorithm != 1 && keyBytes.length == 16) {
                    keyBytes = Arrays.copyOf(keyBytes, 24);
                    System.arraycopy(keyBytes, 0, keyBytes, 16, 8);
                }
                Cipher cipher = Cipher.getInstance(
                        cipherName + (cipherMode == 1 ? "/CBC/NoPadding" : "/ECB/NoPadding"));
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, cipherName);
                if (cipherMode == 1) {
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec,
                            new IvParameterSpec(Arrays.copyOf(iv, block)));
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                }
                data = cipher.doFinal(plain.toByteArray());
            } catch (GeneralSecurityException e) {
                Log.e(TAG, "sred cipher", e);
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

    /** Encryption by customer rules (see sredRuleData), padded and encrypted as read_cipher does. */
    public static int ddi_security_sred_read_cipher_transArmor(int algType, int keyScheme, int groupIdx,
                                                               int keyIdx, int algorithm, int dukptMode,
                                                               int cipherMode, byte[] iv, int rulesLen,
                                                               byte[] rules, int paddingMode, byte paddingChar,
                                                               int[] outLen, byte[] out) {
        return sredRuleCipher(algorithm, cipherMode, iv, rulesLen, rules, paddingMode, paddingChar, outLen, out);
    }

    /** A field of the last P2PE swipe (or keyed-in card) by cipher type, or null. */
    private static String sredField(int cipherType) {
        if (sSredTracks == null) {
            return sredManualField(cipherType);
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

    // ---- NFC listen mode

    // Tag emulation: ddi_rf_ioctl_for_java 0x50 configures the emulated tag (UID, SENS_RES,
    // SEL_RES and, in fast mode, the tag image the driver serves itself); powered on with mask
    // 0x80000000 the field listens. A reader in the field sends the commands listed in the sim
    // file ("nfc.reader", hex without CRC, comma-separated, e.g. "3004,5000"), one a status poll,
    // each list from its start after a configuration or a change of the list; the entry "idle" is a
    // reader that stays in the field and sends nothing more (0x51: -2, no command ready). While
    // commands are left the status is 0x14 (SEL_RES without ISO-DEP, T2T) or 0x15 (T4T), else 0.
    // In fast mode READ (30 <block>) is answered with 16 bytes of the image from block * 4, wrapping; without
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
                    sListenImage = Arrays.copyOfRange(in, 80, 80 + length);
                }
                sReaderList = null;
                outLen[0] = 0;
                Log.i(TAG, "emulating tag, UID " + listenHex(Arrays.copyOfRange(in, 1, 1 + uidLength))
                        + " SENS_RES " + listenHex(Arrays.copyOfRange(in, 12, 14)) + " SEL_RES " + listenHex(new byte[]{in[14]}));
                return 0;
            }
            case 0x51: {
                String command = nextReaderCommand();
                if (command == null) {
                    return -1;
                }
                if (command.equals("idle")) {
                    return -2;
                }
                sReaderCommand = command;
                byte[] bytes = crcA(listenBytes(command));
                System.arraycopy(bytes, 0, out, 0, bytes.length);
                outLen[0] = bytes.length;
                return 0;
            }
            case 0x52:
                Log.i(TAG, "reader " + sReaderCommand + " -> " + listenHex(Arrays.copyOf(in, inLen)));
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
        if (sListenImage != null && !"idle".equals(list.split(",")[sReaderNext].trim())) {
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
            Log.i(TAG, "reader " + command + " -> " + answer);
        }
        return sListenStatus;
    }

    private static String nextReaderCommand() {
        if (sReaderList == null) {
            return null;
        }
        String[] commands = sReaderList.split(",");
        String command = sReaderNext < commands.length ? commands[sReaderNext].trim() : null;
        sReaderNext += command == null || command.equals("idle") ? 0 : 1;
        return command;
    }

    /** The frame with its ISO 14443-3 A CRC appended, least significant byte first. */
    private static byte[] crcA(byte[] frame) {
        int crc = 0x6363;
        for (byte b : frame) {
            int ch = (b ^ crc) & 0xFF;
            ch = (ch ^ (ch << 4)) & 0xFF;
            crc = ((crc >> 8) ^ (ch << 8) ^ (ch << 3) ^ (ch >> 4)) & 0xFFFF;
        }
        byte[] out = Arrays.copyOf(frame, frame.length + 2);
        out[frame.length] = (byte) crc;
        out[frame.length + 1] = (byte) (crc >> 8);
        return out;
    }

    private static byte[] listenBytes(String text) {
        return ByteUtils.hexString2ByteArray(text);
    }

    private static String listenHex(byte[] data) {
        return ByteUtils.byteArray2HexString(data);
    }

    // ---- printer

    /**
     * Prints a one-bit BMP (the last byte after the image is the print type) with the given line
     * spacing: the printed size and the number of black dots are logged. Returns 0, or -1 when
     * the buffer holds no one-bit BMP.
     */
    public static int ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(byte[] bmp, int spacing) {
        if (bmp == null || bmp.length < 62 || bmp[0] != 'B' || bmp[1] != 'M' || bmp[28] != 1) {
            return -1;
        }
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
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
        Log.i(TAG, "printer: " + width + "x" + height + " dots, " + black + " black, spacing " + spacing);
        return 0;
    }

    // ---- secure processor, PIN pad
    // The simulated secure processor keeps its keys in memory, each in a region and a slot:
    // region 0 master keys (also KEKs, GKM and Bseed keys), 1 work keys, 2 TR-31 KBPKs, 3 DUKPT
    // initial keys. A key is its bytes and its algorithm (KEY_ALG_DES for DES and triple DES,
    // KEY_ALG_AES); its check value is the start of the key enciphering a zero block. What a
    // person would type on the secure keypad comes from the ddi.sim file: key components as hex in
    // "ske.component.1" / "ske.component.2", manager passwords in "ske.pwd.a" / "ske.pwd.b" /
    // "ske.pwd.c"; the processor waits for them until the entry is cancelled.

    public static final int KEY_ALG_DES = 0;
    public static final int KEY_ALG_AES = 1;
    public static final int KEY_REGION_MASTER = 0;
    public static final int KEY_REGION_WORK = 1;
    public static final int KEY_REGION_KBPK = 2;
    public static final int KEY_REGION_DUKPT = 3;

    /** One stored key: bytes, algorithm and, for a DUKPT key, its key serial number. */
    private static final class SimKey {
        final byte[] value;
        final int alg;
        byte[] ksn;

        SimKey(byte[] value, int alg) {
            this.value = value;
            this.alg = alg;
        }
    }

    private static final Object PINPAD_LOCK = new Object();
    private static final Map<Integer, SimKey> sKeys = new HashMap<>();
    private static final Map<Integer, KeyPair> sTransportKeys = new HashMap<>();
    private static final SecureRandom sRandom = new SecureRandom();
    private static final Set<Integer> sPinpadHandles = new HashSet<>();
    private static int sNextPinpadHandle = 1;
    private static int sPinRandomMode;
    private static int[] sPinLayoutKeys;
    private static boolean sSkeNeedPwd;
    private static int sSkeInputMode;
    private static int sSkeManagerNum;
    private static int sSkeKeyIndex;
    private static int sSkeComponentNum = 2;
    private static int sSkeKeyType;
    private static final String[] sSkePwd = new String[3];
    private static final String[] sSkePending = new String[3];
    private static final boolean[] sSkeVerified = new boolean[3];
    private static final byte[][] sSkeComponents = new byte[2][];
    private static volatile boolean sSkeCancelled;

    public static int ddi_pinpad_opendevice(int mode, int[] handle) {
        synchronized (PINPAD_LOCK) {
            handle[0] = sNextPinpadHandle++;
            sPinpadHandles.add(handle[0]);
            return 0;
        }
    }

    public static int ddi_pinpad_closedevice(int mode, int[] handle) {
        synchronized (PINPAD_LOCK) {
            return sPinpadHandles.remove(handle[0]) ? 0 : -1;
        }
    }

    /**
     * One command to the secure processor: group 0x10 secure key entry and TR-31 (commands 1 to
     * 9), group 3 NETS keys (commands 1, 3 to 6). The payload is tag, two-byte length, value;
     * replies go to out (as tag, length, value) only when the command has one.
     */
    public static int ddi_pinpad_deal_cmd(int handle, int group, int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        synchronized (PINPAD_LOCK) {
            if (!sPinpadHandles.contains(handle) || in == null || inLen > in.length) {
                return -1;
            }
        }
        Map<Integer, byte[]> tlv = parseTlv(in, inLen);
        if (tlv == null) {
            return -1;
        }
        if (group == 0x10 && (cmd == 5 || cmd == 7)) {
            // the keypad entry: wait for what the person types, outside the lock
            String typed;
            int n = tlvInt(tlv, cmd == 5 ? 0x06 : 0x0a);
            if (n < 0) {
                return -1;
            }
            if (cmd == 5) {
                typed = awaitTyped("ske.pwd." + "abc".charAt(Math.min(Math.max(n, 0) / 3, 2)));
            } else {
                typed = awaitTyped("ske.component." + (n + 1));
            }
            if (typed == null) {
                return -3;
            }
            synchronized (PINPAD_LOCK) {
                return cmd == 5 ? skeManagerPassword(n, typed) : skeKeyComponent(n, typed, outLen, out);
            }
        }
        synchronized (PINPAD_LOCK) {
            if (group == 0x10) {
                return skeCommand(cmd, tlv, outLen, out);
            }
            if (group == 3) {
                return netsCommand(cmd, tlv);
            }
            return -1;
        }
    }

    public static int ddi_innerkey_open() {
        return 0;
    }

    public static int ddi_innerkey_close() {
        return 0;
    }

    /** 0 when a key is stored in the region's slot, -2 when not. */
    public static int ddi_innerkey_ioctl_key_check(int region, int index) {
        synchronized (PINPAD_LOCK) {
            return sKeys.containsKey(slot(region, index)) ? 0 : -2;
        }
    }

    /**
     * Writes a key of keyLen bytes into the region's slot: data holds the key, in clear when
     * decIndex is negative, else enciphered (ECB) under master key decIndex with the key's own
     * algorithm, followed by kcvLen bytes of its check value. 0, -1 bad arguments, -2 no
     * deciphering key, -3 check value mismatch.
     */
    public static int ddi_innerkey_inject(int region, int index, int alg, int decIndex, byte[] data, int keyLen, int kcvLen) {
        synchronized (PINPAD_LOCK) {
            if (data == null || keyLen <= 0 || kcvLen < 0 || keyLen + kcvLen > data.length || !validKeyLength(alg, keyLen)) {
                return -1;
            }
            byte[] key = Arrays.copyOf(data, keyLen);
            if (decIndex >= 0) {
                SimKey dec = sKeys.get(slot(KEY_REGION_MASTER, decIndex));
                if (dec == null) {
                    return -2;
                }
                key = crypt(alg, false, "ECB", dec.value, null, key);
                if (key == null) {
                    return -1;
                }
            }
            return storeChecked(slot(region, index), new SimKey(key, alg), Arrays.copyOfRange(data, keyLen, keyLen + kcvLen));
        }
    }

    /** Removes the key in the region's slot: 0, or -2 when there is none. */
    public static int ddi_innerkey_delete(int region, int index) {
        synchronized (PINPAD_LOCK) {
            return sKeys.remove(slot(region, index)) != null ? 0 : -2;
        }
    }

    /** Puts the 4-byte check value of the key in the region's slot into kcv: 4, or -2 when there is no key. */
    public static int ddi_innerkey_get_kcv(int region, int index, byte[] kcv) {
        synchronized (PINPAD_LOCK) {
            SimKey key = sKeys.get(slot(region, index));
            if (key == null) {
                return -2;
            }
            System.arraycopy(kcv(key), 0, kcv, 0, 4);
            return 4;
        }
    }

    /** Wipes every key, transport key and manager password. */
    public static int ddi_innerkey_format() {
        synchronized (PINPAD_LOCK) {
            sKeys.clear();
            sTransportKeys.clear();
            sRsaKeys.clear();
            Arrays.fill(sSkePwd, null);
            Arrays.fill(sSkePending, null);
            skeReset();
            return 0;
        }
    }

    /**
     * Generates an RSA transport key pair of the given size for master key index and puts its
     * public key (X.509 encoding) into out, its length into outLen[0].
     */
    public static int ddi_innerkey_get_transport_key(int index, int bits, byte[] out, int[] outLen) {
        KeyPair pair = rsaKeyPair(bits);
        byte[] encoded = pair == null ? null : pair.getPublic().getEncoded();
        if (encoded == null || encoded.length > out.length) {
            return -1;
        }
        synchronized (PINPAD_LOCK) {
            sTransportKeys.put(index, pair);
        }
        System.arraycopy(encoded, 0, out, 0, encoded.length);
        outLen[0] = encoded.length;
        return 0;
    }

    /**
     * Writes master key index from an envelope: the key (keyLen bytes) and its check value (kcvLen
     * bytes), enciphered with RSA PKCS#1 v1.5 under the index's transport public key. 0, -1 bad
     * envelope, -2 no transport key, -3 check value mismatch.
     */
    public static int ddi_innerkey_inject_envelope(int index, int alg, byte[] envelope, int keyLen, int kcvLen) {
        synchronized (PINPAD_LOCK) {
            KeyPair pair = sTransportKeys.get(index);
            if (pair == null) {
                return -2;
            }
            byte[] plain = rsa(true, Cipher.DECRYPT_MODE, pair.getPrivate(), envelope);
            if (plain == null || plain.length != keyLen + kcvLen || !validKeyLength(alg, keyLen)) {
                return -1;
            }
            return storeChecked(slot(KEY_REGION_MASTER, index), new SimKey(Arrays.copyOf(plain, keyLen), alg),
                    Arrays.copyOfRange(plain, keyLen, plain.length));
        }
    }

    /** Fills the first len bytes of buf with random bytes. */
    public static int ddi_security_rand(byte[] buf, int len) {
        if (buf == null || len < 0 || len > buf.length) {
            return -1;
        }
        byte[] random = new byte[len];
        sRandom.nextBytes(random);
        System.arraycopy(random, 0, buf, 0, len);
        return 0;
    }

    /**
     * Combines the entered key components (XOR) and writes the result as master key at the index
     * of the secure key entry; its 4-byte check value goes to kcv. 4, or -1 when components are
     * missing.
     */
    public static int ddi_secure_entry_key_write(byte[] kcv) {
        synchronized (PINPAD_LOCK) {
            int count = Math.min(Math.max(sSkeComponentNum, 1), sSkeComponents.length);
            byte[] key = sSkeComponents[0];
            for (int i = 0; i < count; i++) {
                if (sSkeComponents[i] == null || key == null || sSkeComponents[i].length != key.length) {
                    return -1;
                }
                if (i > 0) {
                    key = xor(key, sSkeComponents[i]);
                }
            }
            SimKey entered = new SimKey(key, sSkeKeyType == 4 ? KEY_ALG_AES : KEY_ALG_DES);
            sKeys.put(slot(KEY_REGION_MASTER, sSkeKeyIndex), entered);
            System.arraycopy(kcv(entered), 0, kcv, 0, 4);
            return 4;
        }
    }

    /**
     * Unwraps a TR-31 key block (version B under a triple DES KBPK, version D under an AES KBPK)
     * with the KBPK in the source region and slot, and writes its key into the destination region
     * and slot. A DUKPT key takes its KSN from the cipher's KSN or else the block's "KS" optional
     * block. 4 with the key's check value in kcv, or -1 bad block, -2 no KBPK, -3 MAC mismatch.
     */
    public static int ddi_security_tr31_inject(EtPinpadTr31Cipher cipher, byte[] block, byte[] kcv) {
        synchronized (PINPAD_LOCK) {
            SimKey kbpk = sKeys.get(slot(cipher.getSrcRegionid(), cipher.getSrcKeyid()));
            if (kbpk == null) {
                return -2;
            }
            byte[][] unwrapped = tr31Unwrap(kbpk.value, block);
            if (unwrapped == null) {
                return -1;
            }
            if (unwrapped.length == 0) {
                return -3;
            }
            SimKey key = new SimKey(unwrapped[0], block[7] == 'A' ? KEY_ALG_AES : KEY_ALG_DES);
            if (cipher.getDestRegionid() == KEY_REGION_DUKPT) {
                int ksnLen = cipher.getKsnlen() & 0xff;
                key.ksn = ksnLen > 0 ? Arrays.copyOf(cipher.getKsn(), ksnLen) : unwrapped[1];
                if (key.ksn == null) {
                    return -1;
                }
            }
            sKeys.put(slot(cipher.getDestRegionid(), cipher.getDestKeyid()), key);
            System.arraycopy(kcv(key), 0, kcv, 0, 4);
            return 4;
        }
    }

    /** Keeps the rectangles of the on-screen PIN keypad (four ints per key); its position code is only shown. */
    public static int ddi_enter_pinMode(int position, int[] keys) {
        if (keys == null || keys.length == 0 || keys.length % 4 != 0) {
            return -1;
        }
        synchronized (PINPAD_LOCK) {
            sPinLayoutKeys = keys.clone();
        }
        Log.i(TAG, "PIN keypad at " + position + " with " + keys.length / 4 + " keys");
        return 0;
    }

    /**
     * Fills random with the digits '0' to '9' in the order the keypad shows them: shuffled unless
     * the random mode is 0.
     */
    public static int ddi_pin_getPinRandom(byte[] random) {
        if (random == null || random.length < 10) {
            return -1;
        }
        List<Byte> digits = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            digits.add((byte) ('0' + i));
        }
        synchronized (PINPAD_LOCK) {
            if (sPinRandomMode != 0) {
                Collections.shuffle(digits, sRandom);
            }
        }
        for (int i = 0; i < 10; i++) {
            random[i] = digits.get(i);
        }
        return 0;
    }

    public static int ddi_pin_set_random_mode(int mode) {
        synchronized (PINPAD_LOCK) {
            sPinRandomMode = mode;
        }
        return 0;
    }

    private static int slot(int region, int index) {
        return (region << 16) | (index & 0xffff);
    }

    private static boolean validKeyLength(int alg, int len) {
        return alg == KEY_ALG_AES ? (len == 16 || len == 24 || len == 32) : (len == 8 || len == 16 || len == 24);
    }

    private static int storeChecked(int slot, SimKey key, byte[] expectedKcv) {
        byte[] kcv = kcv(key);
        if (expectedKcv.length > kcv.length || !Arrays.equals(expectedKcv, Arrays.copyOf(kcv, expectedKcv.length))) {
            return -3;
        }
        sKeys.put(slot, key);
        return 0;
    }

    /** The key enciphering a zero block (8 bytes of it for DES, 16 for AES). */
    private static byte[] kcv(SimKey key) {
        return crypt(key.alg, true, "ECB", key.value, null, new byte[key.alg == KEY_ALG_AES ? 16 : 8]);
    }

    private static SecretKeySpec secretKey(int alg, byte[] key) {
        if (alg == KEY_ALG_AES) {
            return new SecretKeySpec(key, "AES");
        }
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, Math.min(key.length, 24));
        if (key.length == 8) {
            System.arraycopy(key, 0, k, 8, 8);
        }
        if (key.length <= 16) {
            System.arraycopy(key, 0, k, 16, 8);
        }
        return new SecretKeySpec(k, "DESede");
    }

    /** DES/triple DES or AES, ECB or CBC without padding; null when the data does not fit the blocks. */
    private static byte[] crypt(int alg, boolean encrypt, String mode, byte[] key, byte[] iv, byte[] data) {
        try {
            String name = alg == KEY_ALG_AES ? "AES" : "DESede";
            Cipher cipher = Cipher.getInstance(name + "/" + mode + "/NoPadding");
            int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if ("ECB".equals(mode)) {
                cipher.init(op, secretKey(alg, key));
            } else {
                cipher.init(op, secretKey(alg, key), new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** AES-CMAC or TDES-CMAC (NIST SP 800-38B). */
    private static byte[] cmac(int alg, byte[] key, byte[] msg) {
        int bs = alg == KEY_ALG_AES ? 16 : 8;
        byte[] k1 = cmacDouble(crypt(alg, true, "ECB", key, null, new byte[bs]));
        byte[] k2 = cmacDouble(k1);
        int n = Math.max(1, (msg.length + bs - 1) / bs);
        boolean complete = msg.length > 0 && msg.length % bs == 0;
        byte[] last = new byte[bs];
        int rest = msg.length - (n - 1) * bs;
        System.arraycopy(msg, (n - 1) * bs, last, 0, rest);
        if (complete) {
            last = xor(last, k1);
        } else {
            last[rest] = (byte) 0x80;
            last = xor(last, k2);
        }
        byte[] x = new byte[bs];
        for (int i = 0; i < n - 1; i++) {
            x = crypt(alg, true, "ECB", key, null, xor(x, Arrays.copyOfRange(msg, i * bs, (i + 1) * bs)));
        }
        return crypt(alg, true, "ECB", key, null, xor(x, last));
    }

    private static byte[] cmacDouble(byte[] b) {
        byte[] d = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            d[i] = (byte) ((b[i] << 1) | (i + 1 < b.length ? (b[i + 1] & 0xff) >>> 7 : 0));
        }
        if ((b[0] & 0x80) != 0) {
            d[b.length - 1] ^= (byte) (b.length == 16 ? 0x87 : 0x1b);
        }
        return d;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    /**
     * The key of a TR-31 block and the KSN of its "KS" optional block (or null): {key, ksn}; an
     * empty array when the MAC does not match, null when the block is malformed. Version B: the
     * KBPK is a triple DES key; version D: an AES key. The block encryption and MAC keys are
     * derived with CMAC from the KBPK, the MAC covers header and clear key field and is the CBC IV.
     */
    private static byte[][] tr31Unwrap(byte[] kbpk, byte[] block) {
        try {
            String text = new String(block, StandardCharsets.US_ASCII);
            int alg;
            int macLen;
            if (text.charAt(0) == 'B') {
                alg = KEY_ALG_DES;
                macLen = 8;
            } else if (text.charAt(0) == 'D') {
                alg = KEY_ALG_AES;
                macLen = 16;
            } else {
                return null;
            }
            if (Integer.parseInt(text.substring(1, 5)) != block.length || !validKeyLength(alg, kbpk.length)) {
                return null;
            }
            int headerLen = 16;
            byte[] ksn = null;
            int optionalBlocks = Integer.parseInt(text.substring(12, 14));
            for (int i = 0; i < optionalBlocks; i++) {
                int len = Integer.parseInt(text.substring(headerLen + 2, headerLen + 4), 16);
                if ("KS".equals(text.substring(headerLen, headerLen + 2))) {
                    ksn = ByteUtils.hexString2ByteArray(text.substring(headerLen + 4, headerLen + len));
                }
                headerLen += len;
            }
            byte[] header = Arrays.copyOf(block, headerLen);
            byte[] encrypted = ByteUtils.hexString2ByteArray(
                    text.substring(headerLen, block.length - 2 * macLen));
            byte[] mac = ByteUtils.hexString2ByteArray(text.substring(block.length - 2 * macLen));
            byte[] kbek = tr31DeriveKey(alg, kbpk, 0);
            byte[] kbak = tr31DeriveKey(alg, kbpk, 1);
            byte[] clear = crypt(alg, false, "CBC", kbek, mac, encrypted);
            if (clear == null || clear.length < 2) {
                return null;
            }
            byte[] macData = new byte[headerLen + clear.length];
            System.arraycopy(header, 0, macData, 0, headerLen);
            System.arraycopy(clear, 0, macData, headerLen, clear.length);
            if (!Arrays.equals(mac, Arrays.copyOf(cmac(alg, kbak, macData), macLen))) {
                return new byte[0][];
            }
            int keyLen = (((clear[0] & 0xff) << 8) | (clear[1] & 0xff)) / 8;
            if (keyLen <= 0 || keyLen > clear.length - 2) {
                return null;
            }
            return new byte[][] {Arrays.copyOfRange(clear, 2, 2 + keyLen), ksn};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** TR-31 key derivation: usage 0 gives the block encryption key, 1 the MAC key. */
    private static byte[] tr31DeriveKey(int alg, byte[] kbpk, int usage) {
        int bits = kbpk.length * 8;
        int algorithm = alg == KEY_ALG_AES ? (kbpk.length == 16 ? 2 : kbpk.length == 24 ? 3 : 4) : (kbpk.length == 24 ? 1 : 0);
        int bs = alg == KEY_ALG_AES ? 16 : 8;
        byte[] out = new byte[(kbpk.length + bs - 1) / bs * bs];
        for (int counter = 1; (counter - 1) * bs < kbpk.length; counter++) {
            byte[] data = {(byte) counter, 0, (byte) usage, 0, 0, (byte) algorithm, (byte) (bits >> 8), (byte) bits};
            System.arraycopy(cmac(alg, kbpk, data), 0, out, (counter - 1) * bs, bs);
        }
        return Arrays.copyOf(out, kbpk.length);
    }

    /** Tag (1 byte), length (2 bytes, high first), value records; null when the data is cut short. */
    private static Map<Integer, byte[]> parseTlv(byte[] in, int inLen) {
        Map<Integer, byte[]> tlv = new HashMap<>();
        int off = 0;
        while (off < inLen) {
            if (off + 3 > inLen) {
                return null;
            }
            int len = ((in[off + 1] & 0xff) << 8) | (in[off + 2] & 0xff);
            if (off + 3 + len > inLen) {
                return null;
            }
            tlv.put(in[off] & 0xff, Arrays.copyOfRange(in, off + 3, off + 3 + len));
            off += 3 + len;
        }
        return tlv;
    }

    /** The value of a tag as an unsigned big-endian number, -1 when absent. */
    private static int tlvInt(Map<Integer, byte[]> tlv, int tag) {
        byte[] v = tlv.get(tag);
        if (v == null || v.length == 0) {
            return -1;
        }
        int n = 0;
        for (byte b : v) {
            n = (n << 8) | (b & 0xff);
        }
        return n;
    }

    private static int reply(int tag, byte[] value, int[] outLen, byte[] out) {
        if (outLen == null || outLen.length == 0 || out == null || out.length < 3 + value.length) {
            return -1;
        }
        out[0] = (byte) tag;
        out[1] = (byte) (value.length >> 8);
        out[2] = (byte) value.length;
        System.arraycopy(value, 0, out, 3, value.length);
        outLen[0] = 3 + value.length;
        return 0;
    }

    /** Polls the ddi.sim file for what a person types, until it is there or the entry is cancelled. */
    private static String awaitTyped(String key) {
        sSkeCancelled = false;
        while (!sSkeCancelled) {
            String typed = sim(key);
            if (typed != null) {
                return typed.trim();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    private static void skeReset() {
        Arrays.fill(sSkeVerified, false);
        Arrays.fill(sSkeComponents, null);
    }

    private static int skeCommand(int cmd, Map<Integer, byte[]> tlv, int[] outLen, byte[] out) {
        switch (cmd) {
            case 1:
                sSkeInputMode = tlvInt(tlv, 0x01);
                return 0;
            case 2:
                sSkeNeedPwd = tlvInt(tlv, 0x02) == 0;
                skeReset();
                return 0;
            case 3:
                boolean passwordsSet = sSkePwd[0] != null || sSkePwd[1] != null || sSkePwd[2] != null;
                return reply(0x04, new byte[] {(byte) (passwordsSet ? 1 : 0)}, outLen, out);
            case 4:
                sSkeManagerNum = Math.min(tlvInt(tlv, 0x05), 3);
                return 0;
            case 6:
                sSkeKeyIndex = tlvInt(tlv, 0x07);
                sSkeComponentNum = tlvInt(tlv, 0x08);
                sSkeKeyType = tlvInt(tlv, 0x09);
                Arrays.fill(sSkeComponents, null);
                return 0;
            case 8:
                sSkeCancelled = true;
                skeReset();
                return 0;
            case 9:
                return skeInjectTr31(tlv, outLen, out);
            default:
                return -1;
        }
    }

    /** Step code: manager (code / 3) A, B or C; code % 3: 0 verify, 1 first input, 2 second input. */
    private static int skeManagerPassword(int code, String typed) {
        int manager = code / 3;
        if (code < 0 || manager > 2 || typed.isEmpty()) {
            return -1;
        }
        switch (code % 3) {
            case 0:
                sSkeVerified[manager] = typed.equals(sSkePwd[manager]);
                return sSkeVerified[manager] ? 0 : -1;
            case 1:
                if (sSkePwd[manager] != null && !sSkeVerified[manager]) {
                    return -1;
                }
                sSkePending[manager] = typed;
                return 0;
            default:
                if (!typed.equals(sSkePending[manager])) {
                    sSkePending[manager] = null;
                    return -1;
                }
                sSkePwd[manager] = typed;
                sSkePending[manager] = null;
                sSkeVerified[manager] = true;
                return 0;
        }
    }

    /** Keeps component n (0 first) and replies its 4-byte check value under tag 0x0a. */
    private static int skeKeyComponent(int n, String typed, int[] outLen, byte[] out) {
        if (sSkeInputMode != 1 || n < 0 || n >= sSkeComponents.length) {
            return -1;
        }
        for (int i = 0; sSkeNeedPwd && i < Math.max(sSkeManagerNum, 1); i++) {
            if (!sSkeVerified[i]) {
                return -1;
            }
        }
        byte[] component;
        try {
            component = ByteUtils.hexString2ByteArray(typed);
        } catch (RuntimeException e) {
            return -1;
        }
        SimKey key = new SimKey(component, sSkeKeyType == 4 ? KEY_ALG_AES : KEY_ALG_DES);
        if (!validKeyLength(key.alg, component.length)) {
            return -1;
        }
        sSkeComponents[n] = component;
        return reply(0x0a, Arrays.copyOf(kcv(key), 4), outLen, out);
    }

    /** TR-31 work key under master key (tag 07), block (tag 0c), into work key slot (tag 0d). */
    private static int skeInjectTr31(Map<Integer, byte[]> tlv, int[] outLen, byte[] out) {
        byte[] block = tlv.get(0x0c);
        if (block == null || tlvInt(tlv, 0x07) < 0 || tlvInt(tlv, 0x0d) < 0) {
            return -1;
        }
        EtPinpadTr31Cipher cipher = new EtPinpadTr31Cipher();
        cipher.setSrcRegionid(KEY_REGION_MASTER);
        cipher.setSrcKeyid(tlvInt(tlv, 0x07));
        cipher.setDestRegionid(KEY_REGION_WORK);
        cipher.setDestKeyid(tlvInt(tlv, 0x0d));
        byte[] kcv = new byte[4];
        int ret = ddi_security_tr31_inject(cipher, block, kcv);
        return ret < 0 ? ret : reply(0x0a, kcv, outLen, out);
    }

    /**
     * NETS keys: 1 algorithm type (accepted; a key's length tells DES from triple DES); 3 KEK (tag
     * 04) from data (05) deciphered under master key (02); 4 work key into slot (06) from data
     * (07) under KEK (04); 5 GKM or Bseed key (09) from data (0B) deciphered in CBC with IV (0A)
     * under KEK (08); 6 session key into work slot (0E) from GKM (0C), Bseed (0D), IV (0A), CSN
     * and CAN (0F), TRN and CRN (10), cipher mode (11: 0 ECB, 1 CBC, 2 one-way function E(x) XOR
     * x) and calculation mode (12: 0 decipher, 1 encipher).
     * The session key is the TRN/CRN block calculated under the card key: the GKM key's
     * encipherment of CSN and CAN, XOR the Bseed key.
     */
    private static int netsCommand(int cmd, Map<Integer, byte[]> tlv) {
        switch (cmd) {
            case 1:
                return 0;
            case 3:
                return netsUnwrap(tlvInt(tlv, 0x02), null, tlv.get(0x05), slot(KEY_REGION_MASTER, tlvInt(tlv, 0x04)));
            case 4:
                return netsUnwrap(tlvInt(tlv, 0x04), null, tlv.get(0x07), slot(KEY_REGION_WORK, tlvInt(tlv, 0x06)));
            case 5:
                return netsUnwrap(tlvInt(tlv, 0x08), tlv.get(0x0a), tlv.get(0x0b), slot(KEY_REGION_MASTER, tlvInt(tlv, 0x09)));
            case 6:
                SimKey gkm = sKeys.get(slot(KEY_REGION_MASTER, tlvInt(tlv, 0x0c)));
                SimKey bseed = sKeys.get(slot(KEY_REGION_MASTER, tlvInt(tlv, 0x0d)));
                byte[] csnCan = tlv.get(0x0f);
                byte[] trnCrn = tlv.get(0x10);
                byte[] iv = tlv.get(0x0a);
                if (gkm == null || bseed == null) {
                    return -2;
                }
                if (csnCan == null || csnCan.length != 16 || trnCrn == null || trnCrn.length != 16 || iv == null
                        || bseed.value.length != 16) {
                    return -1;
                }
                byte[] cardKey = crypt(KEY_ALG_DES, true, "ECB", gkm.value, null, csnCan);
                if (cardKey == null) {
                    return -1;
                }
                cardKey = xor(cardKey, bseed.value);
                int mode = tlvInt(tlv, 0x11);
                boolean encrypt = tlvInt(tlv, 0x12) == 1;
                byte[] session = crypt(KEY_ALG_DES, encrypt, mode == 1 ? "CBC" : "ECB", cardKey, iv, trnCrn);
                if (session == null) {
                    return -1;
                }
                if (mode == 2) {
                    session = xor(session, trnCrn);
                }
                sKeys.put(slot(KEY_REGION_WORK, tlvInt(tlv, 0x0e)), new SimKey(session, KEY_ALG_DES));
                return 0;
            default:
                return -1;
        }
    }

    /** Deciphers data under the master-region key kek (CBC when iv is given, else ECB) into slot. */
    private static int netsUnwrap(int kek, byte[] iv, byte[] data, int slot) {
        SimKey dec = sKeys.get(slot(KEY_REGION_MASTER, kek));
        if (dec == null) {
            return -2;
        }
        if (data == null || !validKeyLength(KEY_ALG_DES, data.length)) {
            return -1;
        }
        byte[] key = crypt(KEY_ALG_DES, false, iv == null ? "ECB" : "CBC", dec.value, iv, data);
        if (key == null) {
            return -1;
        }
        sKeys.put(slot, new SimKey(key, KEY_ALG_DES));
        return 0;
    }

    // ---- ciphers, MAC, DUKPT, RSA
    // Stored keys calculate data (DES/triple DES or AES, ECB or CBC, data zero-padded to whole
    // blocks) and MACs. A key part (KEY_PART_*) picks the whole key or, as a single DES key, its
    // left or right half. DUKPT keys (region 3) are initial keys with their KSN: triple DES with a
    // 10-byte KSN, each calculation using the current transaction key of ANSI X9.24-1 (2009) and
    // its variant for the usage (DUKPT_USAGE_*); or AES with a 12-byte KSN, each calculation using
    // the working key of ANSI X9.24-3 (2017) for the usage, of the requested key type (0 2-key
    // triple DES, 1 3-key, 2 AES-128, 3 AES-192, 4 AES-256). A key the DUKPT injection gets
    // without a KSN is kept as an account unique key (AUK, region 4). RSA keys are kept by index
    // apart from the other keys.

    public static final int KEY_REGION_AUK = 4;
    /** Decipher region of ddi_dukpt_inject: the RSA transport key pair of the index. */
    public static final int KEY_REGION_TRANSPORT = 5;
    public static final int KEY_PART_ALL = 0;
    public static final int KEY_PART_LEFT = 1;
    public static final int KEY_PART_RIGHT = 2;
    public static final int MAC_CBC = 0;
    public static final int MAC_X919 = 1;
    public static final int MAC_ECB = 2;
    public static final int MAC_9606 = 3;
    public static final int MAC_HMAC_SHA256 = 4;
    public static final int DUKPT_USAGE_PIN = 0;
    public static final int DUKPT_USAGE_MAC_REQUEST = 1;
    public static final int DUKPT_USAGE_MAC_RESPONSE = 2;
    public static final int DUKPT_USAGE_DATA_REQUEST = 3;
    public static final int DUKPT_USAGE_DATA_RESPONSE = 4;
    /** Unwrap modes of ddi_dukpt_inject: decipher ECB, decipher CBC (zero IV), encipher ECB. */
    public static final int UNWRAP_DECRYPT_ECB = 0;
    public static final int UNWRAP_DECRYPT_CBC = 1;
    public static final int UNWRAP_ENCRYPT_ECB = 2;

    private static final int DUKPT_COUNTER_MASK = 0x1fffff;
    private static final int[] DUKPT_AES_USAGE = {0x1000, 0x2000, 0x2001, 0x3000, 0x3001};
    private static final byte[] DUKPT_KEY_MASK = ByteUtils.hexString2ByteArray("C0C0C0C000000000C0C0C0C000000000");
    private static final Map<Integer, KeyPair> sRsaKeys = new HashMap<>();

    /**
     * Enciphers (encrypt 1) or deciphers the first inLen bytes of in with the key part of the key
     * in the region's slot, ECB or CBC (cbc 1, iv null for zeros), into out: the length, -1 bad
     * arguments, -2 no key.
     */
    public static int ddi_innerkey_calc(int region, int index, int keyPart, int encrypt, int cbc, byte[] iv,
                                        byte[] in, int inLen, byte[] out) {
        synchronized (PINPAD_LOCK) {
            SimKey key = sKeys.get(slot(region, index));
            return key == null ? -2 : calc(keyPart(key, keyPart), encrypt == 1, cbc == 1, iv, in, inLen, out);
        }
    }

    /** The MAC (MAC_*) of the first inLen bytes of in under the key part of the key in the slot: its length, -1, -2. */
    public static int ddi_innerkey_mac(int region, int index, int keyPart, int macMode, byte[] in, int inLen, byte[] out) {
        synchronized (PINPAD_LOCK) {
            SimKey key = sKeys.get(slot(region, index));
            return key == null ? -2 : mac(keyPart(key, keyPart), macMode, in, inLen, out);
        }
    }

    /**
     * Writes DUKPT key index of algorithm alg from keyLen bytes of data: in clear when decRegion
     * is negative, else unwrapped (UNWRAP_*) under the clear transport key tk (of algorithm alg)
     * when given, or under the key in the slot of decRegion (RSA PKCS#1 with
     * KEY_REGION_TRANSPORT). keyType 1: the key is a base derivation key and the initial key is
     * derived from it and the KSN. Without a KSN the key becomes AUK index. 0, -1 bad arguments,
     * -2 no unwrapping key.
     */
    public static int ddi_dukpt_inject(int index, int alg, int keyType, byte[] ksn, byte[] data, int keyLen, byte[] tk,
                                       int decRegion, int decIndex, int unwrap) {
        synchronized (PINPAD_LOCK) {
            if (data == null || keyLen <= 0 || keyLen > data.length
                    || (ksn != null && ksn.length != (alg == KEY_ALG_AES ? 12 : 10))) {
                return -1;
            }
            byte[] key = Arrays.copyOf(data, keyLen);
            if (decRegion == KEY_REGION_TRANSPORT) {
                KeyPair pair = sTransportKeys.get(decIndex);
                if (pair == null) {
                    return -2;
                }
                key = rsa(true, Cipher.DECRYPT_MODE, pair.getPrivate(), key);
            } else if (decRegion >= 0 || tk != null) {
                SimKey dec = tk != null ? new SimKey(tk, alg) : sKeys.get(slot(decRegion, decIndex));
                if (dec == null) {
                    return -2;
                }
                key = crypt(dec.alg, unwrap == UNWRAP_ENCRYPT_ECB, unwrap == UNWRAP_DECRYPT_CBC ? "CBC" : "ECB",
                        dec.value, new byte[dec.alg == KEY_ALG_AES ? 16 : 8], key);
            }
            if (key == null || !validKeyLength(alg, key.length)) {
                return -1;
            }
            if (ksn == null) {
                sKeys.put(slot(KEY_REGION_AUK, index), new SimKey(key, alg));
                return 0;
            }
            if (alg == KEY_ALG_AES) {
                key = keyType == 1 ? aesDukptDerive(key, 0x8001, aesKeyType(key), Arrays.copyOf(ksn, 8)) : key;
            } else if (key.length != 16) {
                return -1;
            } else if (keyType == 1) {
                key = dukptInitialKey(key, ksn);
            }
            SimKey initial = new SimKey(key, alg);
            initial.ksn = ksn.clone();
            sKeys.put(slot(KEY_REGION_DUKPT, index), initial);
            return 0;
        }
    }

    /** Copies the current KSN of DUKPT key index into ksn: its length (10, AES 12), or -2 when there is no key. */
    public static int ddi_dukpt_get_ksn(int index, byte[] ksn) {
        synchronized (PINPAD_LOCK) {
            SimKey key = sKeys.get(slot(KEY_REGION_DUKPT, index));
            if (key == null || key.ksn == null) {
                return -2;
            }
            System.arraycopy(key.ksn, 0, ksn, 0, key.ksn.length);
            return key.ksn.length;
        }
    }

    /**
     * Moves DUKPT key index to its next KSN, skipping counters with more than ten (AES: sixteen)
     * one bits as the standards do: 0, -2 no key, -3 counter exhausted.
     */
    public static int ddi_dukpt_ksn_increase(int index) {
        synchronized (PINPAD_LOCK) {
            SimKey key = sKeys.get(slot(KEY_REGION_DUKPT, index));
            if (key == null || key.ksn == null) {
                return -2;
            }
            if (key.alg == KEY_ALG_AES) {
                long next = dukptAesCounter(key.ksn) + 1;
                while (Long.bitCount(next) > 16) {
                    next += Long.lowestOneBit(next);
                }
                if (next > 0xffffffffL) {
                    return -3;
                }
                for (int i = 0; i < 4; i++) {
                    key.ksn[8 + i] = (byte) (next >> (24 - 8 * i));
                }
                return 0;
            }
            int counter = dukptCounter(key.ksn) + 1;
            while (Integer.bitCount(counter) > 10) {
                counter += Integer.lowestOneBit(counter);
            }
            if (counter > DUKPT_COUNTER_MASK) {
                return -3;
            }
            key.ksn[7] = (byte) ((key.ksn[7] & 0xe0) | (counter >> 16));
            key.ksn[8] = (byte) (counter >> 8);
            key.ksn[9] = (byte) counter;
            return 0;
        }
    }

    /**
     * Calculates data (as ddi_innerkey_calc) with the key of DUKPT key index for the usage (and,
     * AES DUKPT, of keyType): that of ksn when given (same initial key ID), else of the current KSN.
     */
    public static int ddi_dukpt_calc(int index, int usage, int keyType, byte[] ksn, int encrypt, int cbc, byte[] iv,
                                     byte[] in, int inLen, byte[] out) {
        synchronized (PINPAD_LOCK) {
            SimKey key = dukptKey(index, usage, keyType, ksn);
            return key == null ? -2 : calc(key, encrypt == 1, cbc == 1, iv, in, inLen, out);
        }
    }

    /** The MAC (MAC_*) under the current key of DUKPT key index for the usage (and key type). */
    public static int ddi_dukpt_mac(int index, int usage, int keyType, int macMode, byte[] in, int inLen, byte[] out) {
        synchronized (PINPAD_LOCK) {
            SimKey key = dukptKey(index, usage, keyType, null);
            return key == null ? -2 : mac(key, macMode, in, inLen, out);
        }
    }

    /** Generates an RSA key pair of bits at RSA index: 0 or -1. */
    public static int ddi_rsa_generate(int index, int bits) {
        KeyPair pair = rsaKeyPair(bits);
        if (pair == null) {
            return -1;
        }
        synchronized (PINPAD_LOCK) {
            sRsaKeys.put(index, pair);
        }
        return 0;
    }

    /** The public key of RSA index (X.509 encoding) into out: its length, -1 no room, -2 no key. */
    public static int ddi_rsa_get_public(int index, byte[] out) {
        synchronized (PINPAD_LOCK) {
            KeyPair pair = sRsaKeys.get(index);
            if (pair == null || pair.getPublic() == null) {
                return -2;
            }
            byte[] encoded = pair.getPublic().getEncoded();
            if (encoded.length > out.length) {
                return -1;
            }
            System.arraycopy(encoded, 0, out, 0, encoded.length);
            return encoded.length;
        }
    }

    /**
     * Loads the public (type 0, X.509 encoding) or private (type 1, PKCS#8 encoding) key of RSA
     * index; its modulus must have bits bits (any when bits is 0). 0, or -1 bad key.
     */
    public static int ddi_rsa_load(int index, int type, int bits, byte[] der) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            Key key = type == 0 ? factory.generatePublic(new X509EncodedKeySpec(der))
                    : factory.generatePrivate(new PKCS8EncodedKeySpec(der));
            if (bits != 0 && ((RSAKey) key).getModulus().bitLength() != bits) {
                return -1;
            }
            synchronized (PINPAD_LOCK) {
                KeyPair old = sRsaKeys.get(index);
                PublicKey publicKey = type == 0 ? (PublicKey) key : old != null ? old.getPublic() : null;
                PrivateKey privateKey = type == 1 ? (PrivateKey) key : old != null ? old.getPrivate() : null;
                sRsaKeys.put(index, new KeyPair(publicKey, privateKey));
            }
            return 0;
        } catch (GeneralSecurityException | RuntimeException e) {
            return -1;
        }
    }

    /**
     * Enciphers (encrypt 1) or deciphers in with the public (type 0) or private key of RSA index,
     * with PKCS#1 v1.5 padding (padding 1) or raw: the length put into out, -1 failure, -2 no key.
     */
    public static int ddi_rsa_calc(int index, int type, int encrypt, int padding, byte[] in, byte[] out) {
        Key key;
        synchronized (PINPAD_LOCK) {
            KeyPair pair = sRsaKeys.get(index);
            key = pair == null ? null : type == 0 ? pair.getPublic() : pair.getPrivate();
        }
        if (key == null) {
            return -2;
        }
        byte[] result = rsa(padding == 1, encrypt == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, in);
        if (result == null || result.length > out.length) {
            return -1;
        }
        System.arraycopy(result, 0, out, 0, result.length);
        return result.length;
    }

    /** A new RSA key pair of bits, or null when the size is not possible. */
    private static KeyPair rsaKeyPair(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits, sRandom);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** RSA (mode a Cipher mode) with PKCS#1 v1.5 padding or raw; null when it fails. */
    private static byte[] rsa(boolean padding, int mode, Key key, byte[] data) {
        try {
            Cipher rsa = Cipher.getInstance(padding ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding");
            rsa.init(mode, key);
            return rsa.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** The whole key, or its left or right half as a single DES key; null for a half of an AES key. */
    private static SimKey keyPart(SimKey key, int keyPart) {
        if (keyPart == KEY_PART_ALL) {
            return key;
        }
        if (key.alg == KEY_ALG_AES || key.value.length < 16) {
            return null;
        }
        int off = keyPart == KEY_PART_LEFT ? 0 : 8;
        return new SimKey(Arrays.copyOfRange(key.value, off, off + 8), KEY_ALG_DES);
    }

    private static int calc(SimKey key, boolean encrypt, boolean cbc, byte[] iv, byte[] in, int inLen, byte[] out) {
        if (key == null || in == null || inLen <= 0 || inLen > in.length) {
            return -1;
        }
        int bs = key.alg == KEY_ALG_AES ? 16 : 8;
        byte[] data = Arrays.copyOf(in, (inLen + bs - 1) / bs * bs);
        Arrays.fill(data, inLen, data.length, (byte) 0);
        byte[] result = crypt(key.alg, encrypt, cbc ? "CBC" : "ECB", key.value, iv != null ? iv : new byte[bs], data);
        if (result == null || result.length > out.length) {
            return -1;
        }
        System.arraycopy(result, 0, out, 0, result.length);
        return result.length;
    }

    /**
     * MACs over the data zero-padded to whole blocks: MAC_CBC the last block of its CBC
     * encipherment; MAC_X919 ANSI X9.19 (single DES CBC under the left half, the last block
     * deciphered under the right half and enciphered under the left); MAC_ECB the blocks XORed,
     * written in hex, its first half enciphered, XORed with the second half, enciphered again, and
     * the first half of that in hex; MAC_9606 the blocks XORed and enciphered; MAC_HMAC_SHA256 over
     * the data itself.
     */
    private static int mac(SimKey key, int macMode, byte[] in, int inLen, byte[] out) {
        if (key == null || in == null || inLen < 0 || inLen > in.length) {
            return -1;
        }
        byte[] result;
        if (macMode == MAC_HMAC_SHA256) {
            try {
                Mac hmac = Mac.getInstance("HmacSHA256");
                hmac.init(new SecretKeySpec(key.value, "HmacSHA256"));
                hmac.update(in, 0, inLen);
                result = hmac.doFinal();
            } catch (GeneralSecurityException e) {
                return -1;
            }
        } else {
            int bs = key.alg == KEY_ALG_AES ? 16 : 8;
            byte[] data = Arrays.copyOf(in, Math.max(1, (inLen + bs - 1) / bs) * bs);
            Arrays.fill(data, inLen, data.length, (byte) 0);
            byte[] x = new byte[bs];
            for (int off = 0; off < data.length; off += bs) {
                x = xor(x, Arrays.copyOfRange(data, off, off + bs));
            }
            switch (macMode) {
                case MAC_CBC:
                    byte[] cbc = crypt(key.alg, true, "CBC", key.value, new byte[bs], data);
                    result = cbc == null ? null : Arrays.copyOfRange(cbc, cbc.length - bs, cbc.length);
                    break;
                case MAC_X919:
                    if (key.alg == KEY_ALG_AES || key.value.length < 16) {
                        return -1;
                    }
                    byte[] left = Arrays.copyOf(key.value, 8);
                    byte[] single = crypt(KEY_ALG_DES, true, "CBC", left, new byte[8], data);
                    result = Arrays.copyOfRange(single, single.length - 8, single.length);
                    result = crypt(KEY_ALG_DES, false, "ECB", Arrays.copyOfRange(key.value, 8, 16), null, result);
                    result = crypt(KEY_ALG_DES, true, "ECB", left, null, result);
                    break;
                case MAC_ECB:
                    byte[] hexed = ByteUtils.byteArray2HexString(x).getBytes(StandardCharsets.US_ASCII);
                    byte[] t = crypt(key.alg, true, "ECB", key.value, null, Arrays.copyOf(hexed, bs));
                    t = crypt(key.alg, true, "ECB", key.value, null, xor(t, Arrays.copyOfRange(hexed, bs, 2 * bs)));
                    result = ByteUtils.byteArray2HexString(t).substring(0, bs).getBytes(StandardCharsets.US_ASCII);
                    break;
                case MAC_9606:
                    result = crypt(key.alg, true, "ECB", key.value, null, x);
                    break;
                default:
                    return -1;
            }
        }
        if (result == null || result.length > out.length) {
            return -1;
        }
        System.arraycopy(result, 0, out, 0, result.length);
        return result.length;
    }

    private static int dukptCounter(byte[] ksn) {
        return ((ksn[7] & 0x1f) << 16) | ((ksn[8] & 0xff) << 8) | (ksn[9] & 0xff);
    }

    /** The initial key of a base derivation key and KSN: the KSN's left 8 bytes, counter cleared, enciphered. */
    private static byte[] dukptInitialKey(byte[] bdk, byte[] ksn) {
        byte[] reg = Arrays.copyOf(ksn, 8);
        reg[7] &= (byte) 0xe0;
        byte[] left = crypt(KEY_ALG_DES, true, "ECB", bdk, null, reg);
        byte[] right = crypt(KEY_ALG_DES, true, "ECB", xor(bdk, DUKPT_KEY_MASK), null, reg);
        byte[] key = Arrays.copyOf(left, 16);
        System.arraycopy(right, 0, key, 8, 8);
        return key;
    }

    /** The non-reversible key generation process of X9.24-1 on a 16-byte key and an 8-byte register. */
    private static byte[] dukptNonReversible(byte[] key, byte[] reg) {
        byte[] half = dukptHalf(key, reg);
        byte[] other = dukptHalf(xor(key, DUKPT_KEY_MASK), reg);
        byte[] out = Arrays.copyOf(other, 16);
        System.arraycopy(half, 0, out, 8, 8);
        return out;
    }

    private static byte[] dukptHalf(byte[] key, byte[] reg) {
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        return xor(crypt(KEY_ALG_DES, true, "ECB", Arrays.copyOf(key, 8), null, xor(reg, right)), right);
    }

    /**
     * The key of DUKPT key index for the KSN (current when null) and the usage: triple DES, the
     * transaction key with the usage's variant, the data keys then enciphering their own halves;
     * AES, the working key of keyType. Null when there is no such key.
     */
    private static SimKey dukptKey(int index, int usage, int keyType, byte[] ksn) {
        SimKey initial = sKeys.get(slot(KEY_REGION_DUKPT, index));
        if (initial == null || initial.ksn == null || usage < DUKPT_USAGE_PIN || usage > DUKPT_USAGE_DATA_RESPONSE) {
            return null;
        }
        byte[] serial = ksn != null ? ksn : initial.ksn;
        if (initial.alg == KEY_ALG_AES) {
            return aesDukptKey(initial, usage, keyType, serial);
        }
        if (serial.length != 10 || !Arrays.equals(Arrays.copyOf(serial, 7), Arrays.copyOf(initial.ksn, 7))
                || (serial[7] & 0xe0) != (initial.ksn[7] & 0xe0)) {
            return null;
        }
        int counter = dukptCounter(serial);
        byte[] reg = Arrays.copyOfRange(serial, 2, 10);
        reg[5] &= (byte) 0xe0;
        reg[6] = 0;
        reg[7] = 0;
        byte[] key = initial.value;
        for (int bit = 0x100000; bit != 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                key = dukptNonReversible(key, reg);
            }
        }
        byte[] variant = new byte[16];
        int pos = new int[] {7, 6, 4, 5, 3}[usage];
        variant[pos] = (byte) 0xff;
        variant[pos + 8] = (byte) 0xff;
        key = xor(key, variant);
        if (usage >= DUKPT_USAGE_DATA_REQUEST) {
            byte[] left = crypt(KEY_ALG_DES, true, "ECB", key, null, Arrays.copyOf(key, 8));
            byte[] right = crypt(KEY_ALG_DES, true, "ECB", key, null, Arrays.copyOfRange(key, 8, 16));
            key = Arrays.copyOf(left, 16);
            System.arraycopy(right, 0, key, 8, 8);
        }
        return new SimKey(key, KEY_ALG_DES);
    }

    private static long dukptAesCounter(byte[] ksn) {
        return ((ksn[8] & 0xffL) << 24) | ((ksn[9] & 0xff) << 16) | ((ksn[10] & 0xff) << 8) | (ksn[11] & 0xff);
    }

    /** The X9.24-3 key type of an AES key by its length: 2, 3 or 4. */
    private static int aesKeyType(byte[] key) {
        return key.length / 8;
    }

    /**
     * X9.24-3 key derivation: AES-enciphered derivation data blocks (version 1, block counter,
     * usage, key type, length in bits, then the eight bytes of tail) as many as the key type needs.
     */
    private static byte[] aesDukptDerive(byte[] key, int usage, int keyType, byte[] tail) {
        int bits = keyType == 0 || keyType == 2 ? 128 : keyType == 1 || keyType == 3 ? 192 : 256;
        byte[] out = new byte[(bits + 127) / 128 * 16];
        for (int block = 1; (block - 1) * 16 < bits / 8; block++) {
            byte[] data = new byte[16];
            data[0] = 1;
            data[1] = (byte) block;
            data[2] = (byte) (usage >> 8);
            data[3] = (byte) usage;
            data[5] = (byte) keyType;
            data[6] = (byte) (bits >> 8);
            data[7] = (byte) bits;
            System.arraycopy(tail, 0, data, 8, 8);
            System.arraycopy(crypt(KEY_ALG_AES, true, "ECB", key, null, data), 0, out, (block - 1) * 16, 16);
        }
        return Arrays.copyOf(out, bits / 8);
    }

    /** The AES DUKPT working key: derivation keys down the counter's one bits, then the usage's key. */
    private static SimKey aesDukptKey(SimKey initial, int usage, int keyType, byte[] serial) {
        if (serial.length != 12 || keyType < 0 || keyType > 4
                || !Arrays.equals(Arrays.copyOf(serial, 8), Arrays.copyOf(initial.ksn, 8))) {
            return null;
        }
        long counter = dukptAesCounter(serial);
        byte[] tail = Arrays.copyOfRange(serial, 4, 12);
        Arrays.fill(tail, 4, 8, (byte) 0);
        byte[] key = initial.value;
        for (long bit = 0x80000000L; bit != 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                for (int i = 0; i < 4; i++) {
                    tail[4 + i] |= (byte) (bit >> (24 - 8 * i));
                }
                key = aesDukptDerive(key, 0x8000, aesKeyType(initial.value), tail);
            }
        }
        key = aesDukptDerive(key, DUKPT_AES_USAGE[usage], keyType, tail);
        return new SimKey(key, keyType < 2 ? KEY_ALG_DES : KEY_ALG_AES);
    }

    // ---- EMV support

    // The card the EMV kernel talks to: a chip card answers APDUs while its ATR is in the sim file
    // and its slot is open; a contactless CPU card ("rf.status" 3 or 4) once activated. Each answer
    // is the value of "icc.apdu.<hex>" or "rf.apdu.<hex>" whose <hex> is the longest start of the
    // command; a command no key starts with gets 6D00 (instruction not supported).
    /** Powers the chip card on and copies its ATR; -1 when no card is inserted. */
    public static int ddi_iccpsam_poweron(int slot, byte[] atr) {
        String value = iccSlot(slot) ? atr(slot) : null;
        if (value == null) {
            return -1;
        }
        byte[] bytes = ByteUtils.hexString2ByteArray(value);
        System.arraycopy(bytes, 0, atr, 0, Math.min(bytes.length, atr.length));
        sIccOpen[slot] = true;
        return 0;
    }

    /** Switches the field on and activates the contactless CPU card in it; -1 when there is none. */
    public static int ddi_rf_activate() {
        int status = rfStatus();
        if (status != 3 && status != 4) {
            return -1;
        }
        sRfOpen = true;
        sRfPowerMask = 0x03;
        return 0;
    }

    /** The time in milliseconds a card may take to answer a command (the simulated card answers at once). */
    public static int ddi_sys_set_timeout(int ms) {
        Log.d(TAG, "card answer timeout " + ms + " ms");
        return 0;
    }

    /** Sends a command to the powered chip card; 0 and the answer with its status word, or -1. */
    public static int ddi_iccpsam_exchange_apdu(int slot, byte[] cmd, int len, byte[] resp, int[] respLen) {
        if (!iccSlot(slot) || !sIccOpen[slot] || atr(slot) == null) {
            return -1;
        }
        return apdu(slot == 0 ? "icc.apdu." : "psam" + slot + ".apdu.", cmd, len, resp, respLen);
    }

    /** Sends a command to the activated contactless card; 0 and the answer, or -1. */
    public static int ddi_rf_exchange_apdu(byte[] cmd, int len, byte[] resp, int[] respLen) {
        int status = rfStatus();
        if (!sRfOpen || sRfPowerMask == 0 || (status != 3 && status != 4)) {
            return -1;
        }
        return apdu("rf.apdu.", cmd, len, resp, respLen);
    }

    private static int apdu(String prefix, byte[] cmd, int len, byte[] resp, int[] respLen) {
        Properties properties = simFile();
        String hex = ByteUtils.byteArray2HexString(Arrays.copyOf(cmd, len)).toUpperCase();
        String answer = "6D00";
        int best = -1;
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                String start = key.substring(prefix.length()).toUpperCase();
                if (hex.startsWith(start) && start.length() > best) {
                    best = start.length();
                    answer = properties.getProperty(key).trim();
                }
            }
        }
        byte[] out = ByteUtils.hexString2ByteArray(answer);
        System.arraycopy(out, 0, resp, 0, out.length);
        respLen[0] = out.length;
        return 0;
    }

    // ---- PIN entry, keyboard, text and card input
    // What the cardholder types on the on-screen keypad comes from the ddi.sim file: "pin" the
    // PIN, "text" a text entry, "manual.pan" / "manual.expiry" / "manual.cvv" the number, expiry
    // (YYMM) and CVV of a keyed-in card; a "C" among the keys is a press of the clear key. The
    // keypad waits for them until the entry times out (-3) or is cancelled (-4). The PIN stays in
    // the processor and leaves only as an ISO 9564 PIN block; a keyed-in card in P2PE mode stays
    // for the SRED calls, as a swiped one does.

    private static final Object KEYPAD_LOCK = new Object();
    private static volatile boolean sKeypadCancelled;
    private static volatile boolean sKeypadWasCancelled;
    private static String sEnteredPin;
    private static final int[] sKeyboardOptions = new int[3];
    private static int sBlindKeys;
    private static final String[] sSredManual = new String[3];

    /**
     * Sets an option of the PIN keyboard: 0 view (0 full screen, 1 half), 1 mask (0 each digit
     * shown as '*', 1 shown), 2 clear key (0 clears everything typed, 1 the last key).
     */
    public static int ddi_pin_set_keyboard(int option, int value) {
        if (option < 0 || option >= sKeyboardOptions.length) {
            return -1;
        }
        synchronized (KEYPAD_LOCK) {
            sKeyboardOptions[option] = value;
        }
        Log.i(TAG, "PIN keyboard " + new String[] {"view", "mask", "clear"}[option] + " mode " + value);
        return 0;
    }

    /** Marks the keypad set by ddi_enter_pinMode as the blind-user keypad (keys in fixed places). */
    public static int ddi_pin_set_blind_mode(boolean on) {
        synchronized (PINPAD_LOCK) {
            sBlindKeys = on && sPinLayoutKeys != null ? sPinLayoutKeys.length / 4 : 0;
            if (on) {
                sPinRandomMode = 0;
            }
        }
        return 0;
    }

    /** The number of keys of the blind-user keypad, 0 when none is set. */
    public static int ddi_pin_get_blind_capability() {
        synchronized (PINPAD_LOCK) {
            return sBlindKeys;
        }
    }

    /** Ends the keypad entry that is waiting or about to start; it returns -4. */
    public static int ddi_keypad_cancel() {
        sKeypadCancelled = true;
        return 0;
    }

    /**
     * PIN entry: waits up to timeoutMs for the PIN and keeps it. Its length, -1 when it is shorter
     * than minLen or longer than maxLen or not all digits, -3 timeout, -4 cancelled.
     */
    public static int ddi_pin_entry(int minLen, int maxLen, int timeoutMs) {
        String pin = keypadAwait("pin", timeoutMs, true);
        synchronized (KEYPAD_LOCK) {
            sEnteredPin = null;
            if (pin == null) {
                return sKeypadWasCancelled ? -4 : -3;
            }
            if (pin.length() < minLen || pin.length() > maxLen || !pin.matches("[0-9]*")) {
                return -1;
            }
            sEnteredPin = pin;
            return pin.length();
        }
    }

    /**
     * The ISO 9564 PIN block of format 0 to 4 of the entered PIN, with pan (digits) for formats 0,
     * 3 and 4, or the PAN of the last P2PE card when pan is null. In clear when keyIndex is
     * negative, else enciphered (ECB; format 4 as E(E(PIN field) XOR PAN field)) under the work key
     * in slot keyIndex, or under sessionKey deciphered by that work key when sessionKey is given.
     * The block's length in out; -1 bad format or PAN, -2 no key, -5 no PIN entered.
     */
    public static int ddi_pin_block(int format, String pan, int keyIndex, byte[] sessionKey, byte[] out) {
        String pin;
        synchronized (KEYPAD_LOCK) {
            pin = sEnteredPin;
        }
        if (pin == null) {
            return -5;
        }
        if (pan == null) {
            pan = sredField(0);
        }
        if (format < 0 || format > 4 || (format != 1 && format != 2 && (pan == null || !pan.matches("[0-9]{12,19}")))) {
            return -1;
        }
        byte[] field = pinField(format, pin);
        String panDigits = format == 4 ? String.format("%X", pan.length() - 12) + (pan + "0000000000000000000").substring(0, 31)
                : format == 0 || format == 3 ? "0000" + pan.substring(pan.length() - 13, pan.length() - 1) : "0000000000000000";
        byte[] panField = ByteUtils.hexString2ByteArray(panDigits);
        byte[] block;
        if (keyIndex < 0) {
            block = format == 4 ? field : xor(field, panField);
        } else {
            SimKey key;
            synchronized (PINPAD_LOCK) {
                key = sKeys.get(slot(KEY_REGION_WORK, keyIndex));
            }
            if (key == null) {
                return -2;
            }
            byte[] value = key.value;
            int alg = key.alg;
            if (sessionKey != null) {
                value = crypt(alg, false, "ECB", value, null, sessionKey);
            }
            if (value == null || (format == 4) != (alg == KEY_ALG_AES) || !validKeyLength(alg, value.length)) {
                return -1;
            }
            block = format == 4 ? crypt(alg, true, "ECB", value, null, xor(crypt(alg, true, "ECB", value, null, field), panField))
                    : crypt(alg, true, "ECB", value, null, xor(field, panField));
        }
        System.arraycopy(block, 0, out, 0, block.length);
        return block.length;
    }

    /** Forgets the entered PIN. */
    public static int ddi_pin_clear() {
        synchronized (KEYPAD_LOCK) {
            sEnteredPin = null;
        }
        return 0;
    }

    /**
     * Keypad entry of field 0 text ("text"), 1 card number, 2 expiry, 3 CVV: waits up to
     * timeoutMs and puts the typed keys (ASCII) into out; their count, -3 timeout, -4 cancelled.
     */
    public static int ddi_keypad_input(int field, int timeoutMs, byte[] out) {
        String typed = keypadAwait(field == 0 ? "text" : "manual." + new String[] {"pan", "expiry", "cvv"}[field - 1],
                timeoutMs, false);
        if (typed == null) {
            return sKeypadWasCancelled ? -4 : -3;
        }
        byte[] data = typed.getBytes(StandardCharsets.US_ASCII);
        if (data.length > out.length) {
            return -1;
        }
        System.arraycopy(data, 0, out, 0, data.length);
        return data.length;
    }

    /**
     * P2PE keyed-in card: waits up to timeoutMs for field 0 card number, 1 expiry or 2 CVV, and
     * keeps it for the SRED calls (they then read the keyed-in card, not the last swipe). 0, -3
     * timeout, -4 cancelled.
     */
    public static int ddi_security_sred_manual_input(int field, int timeoutMs) {
        String typed = keypadAwait("manual." + new String[] {"pan", "expiry", "cvv"}[field], timeoutMs, false);
        if (typed == null) {
            return sKeypadWasCancelled ? -4 : -3;
        }
        synchronized (KEYPAD_LOCK) {
            if (field == 0 || sSredTracks != null) {
                Arrays.fill(sSredManual, null);
            }
            sSredManual[field] = typed;
            sSredTracks = null;
        }
        return 0;
    }

    /** A field of the keyed-in P2PE card by cipher type, or null. */
    private static String sredManualField(int cipherType) {
        synchronized (KEYPAD_LOCK) {
            switch (cipherType) {
                case 0:
                    return sSredManual[0];
                case 4:
                case 5:
                    return sSredManual[1];
                case 6:
                case 7:
                    return sSredManual[2];
                default:
                    return null;
            }
        }
    }

    /**
     * The data that customer rules describe: each rule byte 0x80 to 0x87 stands for the card's
     * field of that cipher type (0 PAN .. 7 CVV), any other byte for itself. Null when a field
     * is missing.
     */
    private static byte[] sredRuleData(byte[] rules, int rulesLen) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < rulesLen; i++) {
            int b = rules[i] & 0xff;
            if (b >= 0x80 && b <= 0x87) {
                String field = sredField(b - 0x80);
                if (field == null) {
                    return null;
                }
                data.write(field.getBytes(StandardCharsets.US_ASCII), 0, field.length());
            } else {
                data.write(b);
            }
        }
        return data.toByteArray();
    }

    /** The data of the customer rules, padded to whole blocks and encrypted with "sred.key"; 0 or -1. */
    private static int sredRuleCipher(int algorithm, int cipherMode, byte[] iv, int rulesLen, byte[] rules,
                                      int paddingMode, byte paddingChar, int[] outLen, byte[] out) {
        String key = sim("sred.key");
        byte[] data = rules == null || rulesLen > rules.length ? null : sredRuleData(rules, rulesLen);
        if (key == null || data == null) {
            return -1;
        }
        int alg = algorithm == 1 ? KEY_ALG_AES : KEY_ALG_DES;
        int block = alg == KEY_ALG_AES ? 16 : 8;
        int padded = (data.length + block - 1) / block * block;
        if (paddingMode == 1 && padded > data.length) {
            int len = data.length;
            data = Arrays.copyOf(data, padded);
            Arrays.fill(data, len, padded, paddingChar);
        }
        byte[] cipher = crypt(alg, true, cipherMode == 1 ? "CBC" : "ECB", ByteUtils.hexString2ByteArray(key),
                iv == null ? new byte[block] : Arrays.copyOf(iv, block), data);
        if (cipher == null || cipher.length > out.length) {
            return -1;
        }
        System.arraycopy(cipher, 0, out, 0, cipher.length);
        outLen[0] = cipher.length;
        return 0;
    }

    /** The ISO 9564 PIN field: 16 bytes of format 4 (fill A, then random), else 8. */
    private static byte[] pinField(int format, String pin) {
        StringBuilder field = new StringBuilder().append(format).append(String.format("%X", pin.length())).append(pin);
        while (field.length() < (format == 4 ? 32 : 16)) {
            int fill = format == 2 || format == 0 ? 15 : format == 3 ? 10 + sRandom.nextInt(6)
                    : format == 4 && field.length() < 16 ? 10 : sRandom.nextInt(16);
            field.append(Integer.toHexString(fill));
        }
        return ByteUtils.hexString2ByteArray(field.toString());
    }

    /** Polls the ddi.sim file for the typed keys, until they are there, timeoutMs passed or the entry is cancelled. */
    private static String keypadAwait(String key, int timeoutMs, boolean pin) {
        try {
            return keypadPoll(key, timeoutMs, pin);
        } finally {
            // a cancel that came before the entry started counts for it
            sKeypadWasCancelled = sKeypadCancelled;
            sKeypadCancelled = false;
        }
    }

    private static String keypadPoll(String key, int timeoutMs, boolean pin) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!sKeypadCancelled && System.currentTimeMillis() < end) {
            String keys = sim(key);
            if (keys != null) {
                StringBuilder typed = new StringBuilder();
                for (char c : keys.trim().toCharArray()) {
                    if (c != 'C') {
                        typed.append(c);
                    } else if (sKeyboardOptions[2] == 1 && typed.length() > 0) {
                        typed.setLength(typed.length() - 1);
                    } else {
                        typed.setLength(0);
                    }
                }
                String shown = pin && sKeyboardOptions[1] == 0 ? typed.toString().replaceAll(".", "*") : typed.toString();
                Log.i(TAG, "keypad " + key + ": " + shown);
                return typed.toString();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }
}
