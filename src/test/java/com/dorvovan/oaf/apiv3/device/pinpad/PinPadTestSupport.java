/*
 * Holds the pieces the PIN pad tests share: the engine's pinpad prepared from a sim file, direct
 * reads of the key store and of the simulated terminal's open handles, and independent clear-key
 * cryptography through the JDK and Bouncy Castle. Tests call pinPad first, which writes the sim
 * file and points the ddi.sim system property at it; a test may call sim again to change the
 * file's contents. tr31 builds key blocks with derive and cmac. encrypt and kcv give the expected
 * ciphertexts and check values that the pinpad's results are compared with.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Shared pieces of the PIN pad tests: the engine's pinpad, the sim file, clear-key cryptography, TR-31 blocks. */
final class PinPadTestSupport {

    private PinPadTestSupport() {
    }

    /** The engine's pinpad, formatted, with the sim file holding these lines. */
    static PinPad pinPad(File simFile, String simText) throws Exception {
        sim(simFile, simText);
        PinPad pinPad = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getPinPad();
        // Formatting removes keys left by earlier tests, as the tests show format empties the
        // store, and setting DES undoes an AES mode a test may have left set.
        pinPad.format();
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DES);
        return pinPad;
    }

    static void sim(File simFile, String simText) throws Exception {
        // ISO-8859-1 writes each char of the text as one byte.
        Files.write(simFile.toPath(), simText.getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty("ddi.sim", simFile.getPath());
    }

    /** The key store's record of master key index. */
    static KeyBean keyBean(int keyIndex) {
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(keyIndex);
        // The DBUtils is closed right after the query, and the returned bean is used after that.
        dbUtils.close();
        return keyBean;
    }

    /** How many files this process holds open on the key store (keystore.db), from /proc/self/fd. */
    static int openKeyStores() throws Exception {
        int count = 0;
        // Each entry is a symbolic link to what the descriptor refers to; listing and reading
        // happen separately, so a descriptor may close in between.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().endsWith("/keystore.db")) {
                    count++;
                }
            } catch (java.io.IOException e) {
                // closed meanwhile
            }
        }
        return count;
    }

    /** The pinpad device handles the simulated terminal holds open now. */
    @SuppressWarnings("unchecked")
    static Set<Integer> openPinpads() throws Exception {
        // Reads the private static fields by reflection and copies the set while holding
        // PINPAD_LOCK's monitor, so the caller gets a snapshot.
        Field lock = Ddi.class.getDeclaredField("PINPAD_LOCK");
        Field handles = Ddi.class.getDeclaredField("sPinpadHandles");
        lock.setAccessible(true);
        handles.setAccessible(true);
        synchronized (lock.get(null)) {
            return new HashSet<>((Set<Integer>) handles.get(null));
        }
    }

    static byte[] hex(String s) {
        return ByteUtils.hexString2ByteArray(s);
    }

    static String hex(byte[] b) {
        return ByteUtils.byteArray2HexString(b);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Triple DES (2-key for 16 bytes) or AES, ECB or CBC (iv given), no padding. */
    static byte[] encrypt(boolean aes, byte[] key, byte[] iv, byte[] data) throws Exception {
        byte[] k = key;
        // A 16-byte triple DES key K1K2 becomes the 24-byte K1K2K1 that the DESede cipher takes.
        if (!aes && key.length == 16) {
            k = concat(key, Arrays.copyOf(key, 8));
        }
        String name = aes ? "AES" : "DESede";
        // There is no padding, so data must be a whole number of blocks: 8 bytes for triple DES,
        // 16 for AES.
        Cipher cipher = Cipher.getInstance(name + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
        if (iv == null) {
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, name));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, name), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    /** The 4-byte check value: the key enciphering a zero block. */
    static byte[] kcv(boolean aes, byte[] key) throws Exception {
        // The zero block is 8 bytes for triple DES and 16 for AES; only the first 4 bytes of the
        // result are kept.
        return Arrays.copyOf(encrypt(aes, key, null, new byte[aes ? 16 : 8]), 4);
    }

    /** A listener result, waited for at most 10 s. */
    static Object[] next(BlockingQueue<Object[]> results) throws InterruptedException {
        // The bounded wait turns a listener that never answers into a test failure instead of a
        // hung test.
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("no listener result");
        }
        return result;
    }

    static BlockingQueue<Object[]> results() {
        // Capacity 4; add on a full ArrayBlockingQueue throws IllegalStateException.
        return new ArrayBlockingQueue<>(4);
    }

    /**
     * A TR-31 key block, version B (triple DES KBPK) or D (AES KBPK), with bouncycastle's CMAC and
     * CBC: derived encryption and MAC keys, MAC over header and clear key field, used as the IV.
     */
    static byte[] tr31(char version, String usage, char algorithm, byte[] kbpk, byte[] key, String optionalBlocks,
                       int optionalCount) {
        boolean aes = version == 'D';
        int bs = aes ? 16 : 8;
        // Key field: 2-byte bit length, the key, then zero bytes up to a whole block; for a
        // 16-byte key that is (2 + 16 + 7) / 8 * 8 = 24 bytes in version B and (2 + 16 + 15) / 16
        // * 16 = 32 in version D.
        byte[] field = new byte[(2 + key.length + bs - 1) / bs * bs];
        field[0] = (byte) ((key.length * 8) >> 8);
        field[1] = (byte) (key.length * 8);
        System.arraycopy(key, 0, field, 2, key.length);
        // After the version and 4-digit length come usage, algorithm, mode N, key version "00",
        // exportability E, a 2-digit optional block count, "00", then the optional blocks, giving
        // a 16-character header when there are none.
        String rest = usage + algorithm + "N00E" + String.format(Locale.ROOT, "%02d", optionalCount) + "00" + optionalBlocks;
        // Total length in characters: 5 + 11 + 2 * 24 + 2 * 8 = 80 for version B with a 16-byte
        // key, and 5 + 11 + 64 + 32 = 112 for version D.
        int length = 5 + rest.length() + 2 * field.length + 2 * bs;
        byte[] header = (version + String.format(Locale.ROOT, "%04d", length) + rest).getBytes(StandardCharsets.US_ASCII);
        byte[] kbek = derive(aes, kbpk, 0);
        byte[] kbak = derive(aes, kbpk, 1);
        // The MAC is computed with the KBAK over the header and the clear field, and then serves
        // as the IV for the CBC encipherment with the KBEK.
        byte[] mac = cmac(aes, kbak, concat(header, field));
        CBCBlockCipher cbc = new CBCBlockCipher(engine(aes));
        cbc.init(true, new ParametersWithIV(new KeyParameter(kbek), mac));
        byte[] encrypted = new byte[field.length];
        // Enciphers block by block in CBC; no padding is needed because the field is a whole
        // number of blocks.
        for (int off = 0; off < field.length; off += bs) {
            cbc.processBlock(field, off, encrypted, off);
        }
        // The result is ASCII: the header, the hex of the enciphered field, then the hex of the
        // full CMAC (8 bytes, 16 hex characters, for triple DES; 16 bytes for AES).
        return (new String(header, StandardCharsets.US_ASCII) + hex(encrypted) + hex(mac)).getBytes(StandardCharsets.US_ASCII);
    }

    private static BlockCipher engine(boolean aes) {
        return aes ? new AESEngine() : new DESedeEngine();
    }

    private static byte[] cmac(boolean aes, byte[] key, byte[] data) {
        CMac mac = new CMac(engine(aes));
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] derive(boolean aes, byte[] kbpk, int usage) {
        int bits = kbpk.length * 8;
        // Algorithm code: for AES, the key length in 8-byte units (2 for 128 bits); for triple
        // DES, 1 for 24 bytes, otherwise 0.
        int algorithm = aes ? (kbpk.length / 8) : (kbpk.length == 24 ? 1 : 0);
        byte[] out = new byte[0];
        // Concatenates CMAC outputs with counter 1, 2, … until the key length is reached: a
        // 16-byte triple DES KBPK needs two 8-byte CMACs, a 16-byte AES KBPK needs one.
        for (int counter = 1; out.length < kbpk.length; counter++) {
            // Bytes: counter, 2-byte usage (0 for the encryption key, 1 for the MAC key), a zero
            // separator, 2-byte algorithm code and 2-byte length in bits.
            byte[] data = {(byte) counter, 0, (byte) usage, 0, 0, (byte) algorithm, (byte) (bits >> 8), (byte) bits};
            out = concat(out, cmac(aes, kbpk, data));
        }
        return Arrays.copyOf(out, kbpk.length);
    }
}
