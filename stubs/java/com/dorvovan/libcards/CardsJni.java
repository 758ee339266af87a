/*
 * Stand-in for the terminal's native cards library (JNI). It simulates a Mifare Ultralight tag
 * (Ultralight C or EV1) in the contactless field and the SAMs in the PSAM slots, both described
 * by the ddi.sim file (see Ddi.sim):
 *   ul.pages     the tag's memory, hex, 4 bytes a page (no key: no tag in the field)
 *   ul.version   GET_VERSION answer (EV1), hex
 *   ul.pwd       ul.pack: EV1 password (4 bytes) and password acknowledge (2 bytes), hex
 *   ul.key       Ultralight C 3DES key (16 bytes), hex
 *   ul.counters  EV1 counters, decimal, comma-separated
 *   ul.tearing   numbers of the counters with a tearing event, comma-separated
 *   ul.sig       originality signature (32 bytes), hex
 *   ul.vctid     VCSL answer (1 byte), hex
 *   sam.<slot>.<keyNo>.<keyVer>  AES-128 key of that SAM key entry, hex
 * The tag is loaded again whenever one of its keys or the file changes; until then writes and
 * counter increments stay in the simulated tag. Commands are the NFC-A Ultralight commands; a
 * command the tag refuses (NAK) gives -1. Success is 1 (a length for the pass-through).
 */
package com.dorvovan.libcards;

import com.dorvovan.common.ByteUtils;
import com.obmelio.ddiinterface.Ddi;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CardsJni {

    private static final String[] TAG_KEYS = {"ul.pages", "ul.version", "ul.pwd", "ul.pack", "ul.key",
            "ul.counters", "ul.tearing", "ul.sig", "ul.vctid"};
    private static final CardsJni INSTANCE = new CardsJni();

    private final SecureRandom random = new SecureRandom();
    /** The ul.* values and the ddi.sim path the simulated tag was loaded from. */
    private String[] loadedFrom;
    private byte[] pages;
    private int[] counters;

    public static CardsJni getInstance() {
        return INSTANCE;
    }

    // ---- Mifare SAM AV2

    /**
     * AES host authentication (three passes with random numbers RndA and RndB) between the host
     * holding the key and the SAM key entry, then the session keys
     * Kenc/Kmac = AES(key, RndA[11..15] | RndB[11..15] | (RndA[4..8] ^ RndB[4..8]) | 81/82).
     * 1 authenticated, -1 no such SAM key entry or a key that is not 16 bytes, -3 keys differ.
     */
    public synchronized int sdkRFMifareSAMAuthHostAV2(int slot, byte[] key, byte keyNo, byte keyVer, byte hostMode,
                                                      byte[] sKeyEnc, byte[] sKeyMac) {
        byte[] samKey = hex(Ddi.sim("sam." + slot + "." + (keyNo & 0xFF) + "." + (keyVer & 0xFF)));
        if (samKey == null || samKey.length != 16 || key.length != 16) {
            return -1;
        }
        try {
            byte[] rndB = randomBytes(16);
            byte[] hostRndB = aes(Cipher.DECRYPT_MODE, key, aes(Cipher.ENCRYPT_MODE, samKey, rndB));
            byte[] rndA = randomBytes(16);
            byte[] hostAnswer = aes(Cipher.ENCRYPT_MODE, key, concat(rndA, rotate(hostRndB)));
            byte[] samView = aes(Cipher.DECRYPT_MODE, samKey, hostAnswer);
            if (!Arrays.equals(Arrays.copyOfRange(samView, 16, 32), rotate(rndB))) {
                return -3;
            }
            byte[] samRndA = Arrays.copyOfRange(samView, 0, 16);
            byte[] hostCheck = aes(Cipher.DECRYPT_MODE, key, aes(Cipher.ENCRYPT_MODE, samKey, rotate(samRndA)));
            if (!Arrays.equals(hostCheck, rotate(rndA))) {
                return -3;
            }
            System.arraycopy(aes(Cipher.ENCRYPT_MODE, key, sessionVector(rndA, rndB, 0x81)), 0, sKeyEnc, 0, 16);
            System.arraycopy(aes(Cipher.ENCRYPT_MODE, key, sessionVector(rndA, rndB, 0x82)), 0, sKeyMac, 0, 16);
            return 1;
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }

    private static byte[] sessionVector(byte[] rndA, byte[] rndB, int constant) {
        byte[] sv = new byte[16];
        System.arraycopy(rndA, 11, sv, 0, 5);
        System.arraycopy(rndB, 11, sv, 5, 5);
        for (int i = 0; i < 5; i++) {
            sv[10 + i] = (byte) (rndA[4 + i] ^ rndB[4 + i]);
        }
        sv[15] = (byte) constant;
        return sv;
    }

    // ---- Mifare Ultralight

    public synchronized int sdkRFMFUltralightGetVesion(byte[] out, int[] outLen) {
        byte[] answer = command(0x60);
        if (answer == null) {
            return -1;
        }
        System.arraycopy(answer, 0, out, 0, answer.length);
        outLen[0] = answer.length;
        return 1;
    }

    /**
     * Ultralight C three-pass 3DES authentication between the host holding pwd and the tag
     * holding ul.key: the tag sends ek(RndB), the host ek(RndA | RndB'), the tag ek(RndA').
     */
    public synchronized int sdkRFMFUltralightCPWDAuth(byte[] pwd) {
        if (!tagPresent()) {
            return -1;
        }
        byte[] tagKey = hex(Ddi.sim("ul.key"));
        if (tagKey == null || pwd == null || pwd.length != 16) {
            return -1;
        }
        try {
            byte[] rndB = randomBytes(8);
            byte[] ekRndB = des(Cipher.ENCRYPT_MODE, tagKey, new byte[8], rndB);
            byte[] hostRndB = des(Cipher.DECRYPT_MODE, pwd, new byte[8], ekRndB);
            byte[] rndA = randomBytes(8);
            byte[] hostAnswer = des(Cipher.ENCRYPT_MODE, pwd, ekRndB, concat(rndA, rotate(hostRndB)));
            byte[] tagView = des(Cipher.DECRYPT_MODE, tagKey, ekRndB, hostAnswer);
            if (!Arrays.equals(Arrays.copyOfRange(tagView, 8, 16), rotate(rndB))) {
                return -1;
            }
            byte[] iv = Arrays.copyOfRange(hostAnswer, 8, 16);
            byte[] tagAnswer = des(Cipher.ENCRYPT_MODE, tagKey, iv, rotate(Arrays.copyOfRange(tagView, 0, 8)));
            return Arrays.equals(des(Cipher.DECRYPT_MODE, pwd, iv, tagAnswer), rotate(rndA)) ? 1 : -1;
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }

    public synchronized int sdkRFMFUltralightEV1PWDAuth(byte[] pwd, byte[] pack) {
        if (pwd == null || pwd.length != 4) {
            return -1;
        }
        return answer(concat(new byte[]{0x1B}, pwd), pack);
    }

    public synchronized int sdkRFMFUltralightRead(char address, byte[] out) {
        return address > 0xFF ? -1 : answer(new byte[]{0x30, (byte) address}, out);
    }

    public synchronized int sdkRFMFUltralightFastRead(char start, char end, byte[] out) {
        return start > 0xFF || end > 0xFF ? -1 : answer(new byte[]{0x3A, (byte) start, (byte) end}, out);
    }

    public synchronized int sdkRFMFUltralightWrite(char address, byte[] data) {
        if (address > 0xFF || data.length != 4) {
            return -1;
        }
        return answer(concat(new byte[]{(byte) 0xA2, (byte) address}, data), new byte[1]);
    }

    public synchronized int sdkRFMFUltralightCompatibilityWrite(char address, byte[] data) {
        if (address > 0xFF || data.length != 16) {
            return -1;
        }
        return answer(concat(new byte[]{(byte) 0xA0, (byte) address}, data), new byte[1]);
    }

    public synchronized int sdkRFMFUltralightReadCNT(char address, byte[] out) {
        return address > 0xFF ? -1 : answer(new byte[]{0x39, (byte) address}, out);
    }

    public synchronized int sdkRFMFUltralightIncrCNT(char address, int value) {
        if (address > 0xFF || value > 0xFFFFFF) {
            return -1;
        }
        return answer(new byte[]{(byte) 0xA5, (byte) address, (byte) value, (byte) (value >> 8), (byte) (value >> 16), 0},
                new byte[1]);
    }

    public synchronized int sdkRFMFUltralightReadSig(byte[] out, byte[] outLen) {
        int ret = answer(new byte[]{0x3C, 0x00}, out);
        if (ret == 1) {
            outLen[0] = 32;
        }
        return ret;
    }

    public synchronized int sdkRFMFUltralightCheckTearingEvent(char address, byte[] out) {
        return address > 0xFF ? -1 : answer(new byte[]{0x3E, (byte) address}, out);
    }

    public synchronized int sdkRFMFUltralightVCSL(byte[] iid, byte[] pcdCaps, byte[] out) {
        if (iid.length != 16 || pcdCaps.length != 4) {
            return -1;
        }
        return answer(concat(new byte[]{0x4B}, concat(iid, pcdCaps)), out);
    }

    /** Sends the command to the tag; the length of its answer in resp, or -1 when refused. */
    public synchronized int sdkRFCmdPassThrought(int mode, byte[] cmd, int cmdLen, byte[] resp, int respLen) {
        byte[] answer = cmdLen < 1 ? null : command(Arrays.copyOf(cmd, cmdLen));
        if (answer == null || answer.length > respLen) {
            return -1;
        }
        System.arraycopy(answer, 0, resp, 0, answer.length);
        return answer.length;
    }

    /** 1 with the answer copied into out, -1 when refused or out is too small. */
    private int answer(byte[] cmd, byte[] out) {
        byte[] answer = command(cmd);
        if (answer == null || answer.length > out.length) {
            return -1;
        }
        System.arraycopy(answer, 0, out, 0, answer.length);
        return 1;
    }

    private byte[] command(int... cmd) {
        byte[] bytes = new byte[cmd.length];
        for (int i = 0; i < cmd.length; i++) {
            bytes[i] = (byte) cmd[i];
        }
        return command(bytes);
    }

    /** The tag's answer to an NFC-A command, null for a NAK or no tag. */
    private byte[] command(byte[] cmd) {
        try {
            return tagPresent() ? respond(cmd) : null;
        } catch (IndexOutOfBoundsException e) {
            return null; // a command too short
        }
    }

    private byte[] respond(byte[] cmd) {
        int count = pages.length / 4;
        int arg = cmd.length > 1 ? cmd[1] & 0xFF : -1;
        switch (cmd[0] & 0xFF) {
            case 0x60: // GET_VERSION
                return hex(Ddi.sim("ul.version"));
            case 0x1B: { // PWD_AUTH
                byte[] pwd = hex(Ddi.sim("ul.pwd"));
                byte[] pack = hex(Ddi.sim("ul.pack"));
                return pwd != null && Arrays.equals(pwd, Arrays.copyOfRange(cmd, 1, 5)) ? (pack == null ? new byte[2] : pack) : null;
            }
            case 0x30: { // READ: four pages, rolling over to page 0
                if (arg < 0 || arg >= count) {
                    return null;
                }
                byte[] out = new byte[16];
                for (int i = 0; i < 16; i++) {
                    out[i] = pages[(arg * 4 + i) % pages.length];
                }
                return out;
            }
            case 0x3A: { // FAST_READ: start to end page, both included
                int end = cmd[2] & 0xFF;
                return arg > end || end >= count ? null : Arrays.copyOfRange(pages, arg * 4, end * 4 + 4);
            }
            case 0xA2: // WRITE
            case 0xA0: // COMPATIBILITY_WRITE: the first 4 of 16 bytes
                if (arg < 2 || arg >= count) {
                    return null;
                }
                System.arraycopy(cmd, 2, pages, arg * 4, 4);
                return new byte[]{0x0A};
            case 0x39: // READ_CNT: 3 bytes, least significant first
                return counter(arg) ? new byte[]{(byte) counters[arg], (byte) (counters[arg] >> 8), (byte) (counters[arg] >> 16)} : null;
            case 0xA5: { // INCR_CNT
                int value = (cmd[2] & 0xFF) | (cmd[3] & 0xFF) << 8 | (cmd[4] & 0xFF) << 16;
                if (!counter(arg) || counters[arg] + value > 0xFFFFFF) {
                    return null;
                }
                counters[arg] += value;
                return new byte[]{0x0A};
            }
            case 0x3C: // READ_SIG
                return hex(Ddi.sim("ul.sig"));
            case 0x3E: // CHECK_TEARING_EVENT: BD while the counter is intact
                return counter(arg) ? new byte[]{(byte) (listed(Ddi.sim("ul.tearing"), arg) ? 0x00 : 0xBD)} : null;
            case 0x4B: // VCSL
                return hex(Ddi.sim("ul.vctid"));
            default:
                return null;
        }
    }

    private boolean counter(int number) {
        return counters != null && number >= 0 && number < counters.length;
    }

    private static boolean listed(String list, int number) {
        if (list != null) {
            for (String item : list.split(",")) {
                if (!item.trim().isEmpty() && Integer.parseInt(item.trim()) == number) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Loads the tag again when the ddi.sim file describes another one; false if none is there. */
    private boolean tagPresent() {
        String[] values = new String[TAG_KEYS.length + 1];
        for (int i = 0; i < TAG_KEYS.length; i++) {
            values[i] = Ddi.sim(TAG_KEYS[i]);
        }
        values[TAG_KEYS.length] = System.getProperty("ddi.sim");
        if (!Arrays.equals(values, loadedFrom)) {
            loadedFrom = values;
            pages = hex(values[0]);
            counters = null;
            if (values[5] != null) {
                counters = Arrays.stream(values[5].split(",")).map(String::trim).mapToInt(Integer::parseInt).toArray();
            }
        }
        return pages != null && pages.length >= 4;
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    /** Two-key 3DES (K1 K2 K1) in CBC mode. */
    private static byte[] des(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** Rotated left by one byte. */
    private static byte[] rotate(byte[] data) {
        byte[] out = new byte[data.length];
        System.arraycopy(data, 1, out, 0, data.length - 1);
        out[data.length - 1] = data[0];
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] hex(String text) {
        return ByteUtils.hexString2ByteArray(text);
    }
}
