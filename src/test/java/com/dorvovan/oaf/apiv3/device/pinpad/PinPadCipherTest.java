/*
 * Checks the PinPad's symmetric encryption, MACs, HMAC and RSA results against reference values
 * computed directly with PinPadTestSupport helpers, BouncyCastle and JCE from the same keys.
 * withKeys gives each test a fresh pinpad on its own temporary file. It stores MK in master slot 1
 * and a work key of the requested type for slot 1, sent enciphered under MK with its check value.
 * Expected values are always computed from the plain MK and WK, so a match shows that the pinpad
 * decoded the work key correctly.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.concat;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.encrypt;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.kcv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Data encryption with master, work, track data and AUK keys, the MACs and RSA keys through the engine's PinPad. */
@RunWith(RobolectricTestRunner.class)
public class PinPadCipherTest {

    /**
     * MK and WK are 16-byte double-length keys.
     */
    private static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] WK = hex("C1C1C1C1C2C2C2C2C3C3C3C3C4C4C4C4");
    /**
     * Twenty-one bytes, not a multiple of 8, so zero padding is exercised.
     */
    private static final byte[] DATA = hex("00112233445566778899AABBCCDDEEFF0011223344");
    /**
     * DATA zero-padded to 24 bytes, the next multiple of the 8-byte block.
     */
    private static final byte[] PADDED = Arrays.copyOf(DATA, 24);

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private PinPad withKeys(WorkKeyTypeEnum type) throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        pinPad.setCipherMode(CipherModeEnum.ECB);
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        // The work key is enciphered under MK in ECB, matching the cipher mode just set, and its
        // check value is appended.
        assertEquals(0, pinPad.writeWKey(1, type, concat(encrypt(false, MK, null, WK), kcv(false, WK)), 4));
        return pinPad;
    }

    @Test
    public void encryptAndDecryptWithStoredKeys() throws Exception {
        PinPad pinPad = withKeys(WorkKeyTypeEnum.TDKEY);
        // master key, ECB then CBC with the IV set before; data zero-padded
        assertArrayEquals(encrypt(false, MK, null, PADDED), pinPad.encryptByMKey(1, DATA, DATA.length));
        byte[] iv = hex("0102030405060708");
        pinPad.setCipherMode(CipherModeEnum.CBC);
        pinPad.setCipherInitializationVector(iv);
        assertArrayEquals(encrypt(false, MK, iv, PADDED), pinPad.encryptByMKey(1, DATA, DATA.length));
        pinPad.setCipherMode(CipherModeEnum.ECB);

        // track data key and work key, both ways
        byte[] enc = encrypt(false, WK, null, PADDED);
        assertArrayEquals(enc, pinPad.encryptTrackData(1, DATA, DATA.length));
        assertArrayEquals(enc, pinPad.calcByWKey(1, WorkKeyTypeEnum.TDKEY, DATA, DATA.length, CalcModeEnum.ENCRYPT));
        // Decryption returns all 24 bytes with the zero padding kept, not the original 21.
        assertArrayEquals(PADDED, pinPad.calcByWKey(1, WorkKeyTypeEnum.TDKEY, enc, enc.length, CalcModeEnum.DECRYPT));
        // one half of the key as a single DES key
        byte[] right = Arrays.copyOfRange(WK, 8, 16);
        // Triple DES with both halves equal works as single DES, so right||right is the reference
        // for the single-DES right half.
        assertArrayEquals(encrypt(false, concat(right, right), null, PADDED), pinPad.desByWKey(1, WorkKeyTypeEnum.TDKEY,
                DATA, DATA.length, DesKeyModeEnum.KEY_RIGHT, CalcModeEnum.ENCRYPT));
        // Slot 1 holds only a track data key here, so asking for a PIN key gives null.
        assertNull(pinPad.calcByWKey(1, WorkKeyTypeEnum.PINKEY, DATA, DATA.length, CalcModeEnum.ENCRYPT));

        // AUK: a key the DUKPT injection gets without a KSN
        assertEquals(0, pinPad.dukptKeyInject(3, DukptKeyTypeEnum.IPEK, null, 0, MK));
        assertArrayEquals(PADDED, pinPad.calcByAuk(3, encrypt(false, MK, null, PADDED), 24, DesKeyModeEnum.KEY_ALL,
                CalcModeEnum.DECRYPT));
        assertEquals(0, pinPad.dukptDeleteKey(true, 3));
        // Once the key is deleted, the AUK calculation gives null.
        assertNull(pinPad.calcByAuk(3, DATA, DATA.length, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT));
    }

    @Test
    public void macModesAndHmac() throws Exception {
        PinPad pinPad = withKeys(WorkKeyTypeEnum.MACKEY);
        // The reference is a triple-DES CBC MAC of the zero-padded data with a 64-bit output. X919
        // is checked against ISO 9797-1 algorithm 3 with DES.
        assertArrayEquals(bcMac(new CBCBlockCipherMac(new DESedeEngine(), 64), WK),
                pinPad.calcMac(1, MacAlgorithmModeEnum.CBC, DATA));
        assertArrayEquals(bcMac(new ISO9797Alg3Mac(new DESEngine()), WK), pinPad.calcMac(1, MacAlgorithmModeEnum.X919, DATA));
        byte[] xored = new byte[8];
        // Folds the 24 padded bytes into 8 by XOR: xored[0] is PADDED[0] ^ PADDED[8] ^ PADDED[16].
        for (int i = 0; i < PADDED.length; i++) {
            xored[i % 8] ^= PADDED[i];
        }
        // MAC9606 enciphers that XOR block once with the full work key.
        assertArrayEquals(encrypt(false, WK, null, xored), pinPad.calcMac(1, MacAlgorithmModeEnum.MAC9606, DATA));
        // ECB: the XOR in hex, first half enciphered, XOR second half, enciphered, first half of it in hex
        byte[] h = hex(xored).getBytes(StandardCharsets.US_ASCII);
        byte[] t = encrypt(false, WK, null, Arrays.copyOf(h, 8));
        for (int i = 0; i < 8; i++) {
            t[i] ^= h[8 + i];
        }
        byte[] ecb = hex(encrypt(false, WK, null, t)).substring(0, 8).getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(ecb, pinPad.calcMac(1, MacAlgorithmModeEnum.ECB, DATA));
        // the left half of the key, as a single DES key
        byte[] left = Arrays.copyOf(WK, 8);
        assertArrayEquals(bcMac(new CBCBlockCipherMac(new DESEngine(), 64), left),
                pinPad.calcMac(1, MacAlgorithmModeEnum.CBC, DesKeyModeEnum.KEY_LEFT, DATA));

        javax.crypto.Mac hmac = javax.crypto.Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(WK, "HmacSHA256"));
        // HMAC-SHA256 uses the work key bytes directly as the HMAC key. Slot 2 has no key, so the
        // result is null.
        assertArrayEquals(hmac.doFinal(DATA), pinPad.calHmac(1, DATA));
        assertNull(pinPad.calHmac(2, DATA));
    }

    @Test
    public void rsaGenerateLoadAndCalculate() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        // a generated pair: its public key enciphers, the pinpad deciphers
        assertEquals(0, pinPad.rsaGenerateKeyPair(1, RSAKeyLenEnum.RSA_1024));
        // The pinpad returns the public key in X.509 encoding, which X509EncodedKeySpec parses.
        Key publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pinPad.rsaGetPublicKey(1)));
        // Data enciphered under the public key with PKCS#1 padding comes back intact from the
        // pinpad's private key.
        assertArrayEquals(DATA, pinPad.rsaCalcData(1, RSAKeyTypeEnum.PRIVATE_KEY, CalcModeEnum.DECRYPT, true,
                rsa("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, publicKey, DATA)));
        assertNull(pinPad.rsaGetPublicKey(2));

        // a loaded private key of the size named; its encipherment opens with the public key
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        byte[] privateKey = pair.getPrivate().getEncoded();
        // A 1024-bit key declared as RSA_2048 is refused. The same key under RSA_1024 loads.
        assertNotEquals(0, pinPad.rsaLoadKey(2, RSAKeyTypeEnum.PRIVATE_KEY, RSAKeyLenEnum.RSA_2048, privateKey));
        assertEquals(0, pinPad.rsaLoadKey(2, RSAKeyTypeEnum.PRIVATE_KEY, RSAKeyLenEnum.RSA_1024, privateKey));
        // Enciphering with the private key produces data that the public key opens, which is how a
        // signature is checked.
        byte[] signed = pinPad.rsaCalcData(2, RSAKeyTypeEnum.PRIVATE_KEY, CalcModeEnum.ENCRYPT, true, DATA);
        assertArrayEquals(DATA, rsa("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, pair.getPublic(), signed));

        // usInjectRsaPK: index byte and public key; the fingerprint comes back
        byte[] encoded = pair.getPublic().getEncoded();
        byte[] buffer = new byte[encoded.length + 1];
        buffer[0] = 3;
        System.arraycopy(encoded, 0, buffer, 1, encoded.length);
        // The buffer is an index byte (slot 3) followed by the X.509 public key. The returned
        // fingerprint is the SHA-256 of the key bytes, compared in upper case.
        assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(encoded)), pinPad.usInjectRsaPK(buffer).toUpperCase());
        byte[] enc = pinPad.rsaCalcData(3, RSAKeyTypeEnum.PUBLIC_KEY, CalcModeEnum.ENCRYPT, true, DATA);
        assertArrayEquals(DATA, rsa("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, pair.getPrivate(), enc));
        // Three bytes are not a parsable public key, so the call returns null.
        assertNull(pinPad.usInjectRsaPK(new byte[] {3, 1, 2, 3}));
    }

    /** A bouncycastle MAC (zero padding) over DATA. */
    private static byte[] bcMac(Mac mac, byte[] key) {
        mac.init(new KeyParameter(key));
        mac.update(DATA, 0, DATA.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] rsa(String transformation, int mode, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }
}
