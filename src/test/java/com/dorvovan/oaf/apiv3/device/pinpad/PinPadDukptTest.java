package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.concat;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.encrypt;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.kcv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/** DUKPT keys (ANSI X9.24-1) through the engine's PinPad. */
@RunWith(RobolectricTestRunner.class)
public class PinPadDukptTest {

    // the test vectors of ANSI X9.24-1 (2009), appendix A
    private static final byte[] BDK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] KSN = hex("FFFF9876543210E00000");
    private static final byte[] IPEK = hex("6AC292FAA1315B4D858AB3A3D7D5933A");
    /** PIN 1234, PAN 4012345678909, ISO format 0; enciphered at KSN counter 1. */
    private static final byte[] PIN_BLOCK = hex("041274EDCBA9876F");
    private static final byte[] PIN_BLOCK_ENC = hex("1B9C1845EB993A7A");
    /** The transaction key at counter 1 and, with its variant, the PIN key. */
    private static final byte[] KEY_1 = hex("042666B49184CFA368DE9628D0397BC9");
    private static final byte[] PIN_KEY_1 = variant(KEY_1, 7);
    private static final byte[] DATA = hex("00112233445566778899AABBCCDDEEFF0011223344");
    private static final byte[] PADDED = Arrays.copyOf(DATA, 24);

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void knownAnswerAndInjectForms() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        assertEquals(0, pinPad.dukptKeyInject(0, DukptKeyTypeEnum.BDK, KSN, 0, BDK));
        assertEquals(0, pinPad.dukptKeyInject(1, DukptKeyTypeEnum.IPEK, KSN, 0, IPEK));
        byte[] tk = hex("89ABCDEF0123456776543210FEDCBA98");
        assertEquals(0, pinPad.dukptKeyInjectByTransportKey(2, 0, DukptAESGenerateKeyTypeEnum.TDEA2, DukptKeyTypeEnum.IPEK,
                CipherTypeEnum.CBC, KSN, tk, encrypt(false, tk, new byte[8], IPEK)));
        // under a work key of master key 3
        assertEquals(0, pinPad.writeMKey(3, BDK, 16));
        assertEquals(0, pinPad.writeWKey(3, WorkKeyTypeEnum.TDKEY, concat(encrypt(false, BDK, null, tk), kcv(false, tk)), 4));
        assertEquals(0, pinPad.dukptCipherKeyInject(3, 0, WorkKeyTypeEnum.TDKEY, DukptKeyTypeEnum.IPEK,
                CalcModeEnum.DECRYPT, KSN, encrypt(false, tk, null, IPEK)));
        // in an RSA envelope under the transport key of index 4
        assertEquals(0, pinPad.usInjectCipherKey(4, DukptKeyTypeEnum.IPEK, DukptAESGenerateKeyTypeEnum.TDEA2, KSN,
                underTransportKey(pinPad, 4, IPEK)));

        assertArrayEquals(KSN, pinPad.dukptCurrentKsn(4));
        for (int keyIndex = 0; keyIndex <= 4; keyIndex++) {
            pinPad.dukptKsnIncrease(keyIndex);
            assertArrayEquals("key " + keyIndex, PIN_BLOCK_ENC, pinPad.dukptEncrypt(keyIndex, DukptKeyModeEnum.PIN,
                    PIN_BLOCK, 8, DesAlgorithmModeEnum.ECB, null));
        }
        assertArrayEquals(hex("FFFF9876543210E00001"), pinPad.dukptCurrentKsn(4));
    }

    @Test
    public void dataMacKsnAndDelete() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        assertEquals(0, pinPad.dukptKeyInject(0, DukptKeyTypeEnum.IPEK, KSN, 0, IPEK));
        pinPad.dukptKsnIncrease(0);
        // data request key: its variant, then its halves enciphered under it
        byte[] variant = variant(KEY_1, 5);
        byte[] dataKey = encrypt(false, variant, null, variant);
        byte[] iv = hex("0102030405060708");
        byte[] enc = encrypt(false, dataKey, iv, PADDED);
        assertArrayEquals(enc, pinPad.dukptEncrypt(0, DukptKeyModeEnum.DATA_REQUEST, DATA, DATA.length,
                DesAlgorithmModeEnum.CBC, iv));
        assertArrayEquals(encrypt(false, dataKey, null, PADDED), pinPad.accountEncrypt(0, DukptKeyModeEnum.DATA_REQUEST,
                DATA, DATA.length, DesAlgorithmModeEnum.ECB, null));
        assertArrayEquals(encrypt(false, PIN_KEY_1, null, PADDED), pinPad.dukptEncrypt(0, DukptKeyModeEnum.PIN, DATA,
                DATA.length));

        // MAC request key: the transaction key with its variant, ANSI X9.19
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
        mac.init(new KeyParameter(variant(KEY_1, 6)));
        mac.update(DATA, 0, DATA.length);
        byte[] expected = new byte[8];
        mac.doFinal(expected, 0);
        assertArrayEquals(expected, pinPad.calcMac(0, MacAlgorithmModeEnum.X919, DukptKeyModeEnum.MAC_REQUEST, DATA));

        // after the next KSN, deciphering with the KSN used still gives the data
        pinPad.dukptKsnIncrease(0);
        byte[] ecb = encrypt(false, dataKey, null, PADDED);
        assertArrayEquals(PADDED, pinPad.dukptDecryptV2(0, DesAlgorithmModeEnum.ECB, DukptKeyModeEnum.DATA_REQUEST,
                hex("FFFF9876543210E00001"), ecb.length, ecb));
        assertNotEquals(hex(PADDED), hex(pinPad.dukptDecryptV2(0, DesAlgorithmModeEnum.ECB,
                DukptKeyModeEnum.DATA_REQUEST, null, ecb.length, ecb)));

        // counters with more than ten one bits are skipped
        assertEquals(0, pinPad.dukptKeyInject(1, DukptKeyTypeEnum.IPEK, hex("FFFF9876543210E007FE"), 0, IPEK));
        pinPad.dukptKsnIncrease(1);
        assertArrayEquals(hex("FFFF9876543210E00800"), pinPad.dukptCurrentKsn(1));

        assertEquals(0, pinPad.dukptDeleteKey(false, 0));
        assertNull(pinPad.dukptCurrentKsn(0));
        assertNotEquals(0, pinPad.dukptDeleteKey(false, 0));
    }

    @Test
    public void aesDukptKnownAnswer() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        pinPad.setDukptAlgorithmMode(DukptAlgorithmModeEnum.AES);
        try {
            // ANSI X9.24-3 (2017) test vectors: AES-128 BDK, initial key ID, transaction key at counter 1
            assertEquals(0, pinPad.dukptKeyInject(0, DukptKeyTypeEnum.BDK, hex("123456789012345600000000"), 0,
                    hex("FEDCBA9876543210F1F1F1F1F1F1F1F1")));
            pinPad.dukptKsnIncrease(0);
            assertArrayEquals(hex("123456789012345600000001"), pinPad.dukptCurrentKsn(0));
            byte[] txnKey = hex("4F21B565BAD9835E112B6465635EAE44");
            // working keys: derivation data (usage, key type, length, key ID right half, counter) under it
            byte[] pinKey = encrypt(true, txnKey, null, hex("01011000000200809012345600000001"));
            byte[] block = Arrays.copyOf(PIN_BLOCK, 16);
            assertArrayEquals(encrypt(true, pinKey, null, block), pinPad.dukptEncrypt(0, DukptKeyModeEnum.PIN, block, 16,
                    DesAlgorithmModeEnum.ECB, null));
            byte[] tdesKey = encrypt(true, txnKey, null, hex("01013000000000809012345600000001"));
            assertArrayEquals(PADDED, pinPad.dukptDecrypt(0, DesAlgorithmModeEnum.ECB, DukptKeyModeEnum.DATA_REQUEST,
                    DukptAESGenerateKeyTypeEnum.TDEA2, null, 24, encrypt(false, tdesKey, null, PADDED)));

            // the same BDK under a transport key, AES-256 working keys given at injection: two derivation blocks
            assertEquals(0, pinPad.usInjectCipherKey(1, DukptKeyTypeEnum.BDK, DukptAESGenerateKeyTypeEnum.AES256,
                    hex("123456789012345600000000"), underTransportKey(pinPad, 1, hex("FEDCBA9876543210F1F1F1F1F1F1F1F1"))));
            pinPad.dukptKsnIncrease(1);
            byte[] aes256Key = concat(encrypt(true, txnKey, null, hex("01013000000401009012345600000001")),
                    encrypt(true, txnKey, null, hex("01023000000401009012345600000001")));
            assertArrayEquals(encrypt(true, aes256Key, null, block), pinPad.dukptEncrypt(1, DukptKeyModeEnum.DATA_REQUEST,
                    block, 16, DesAlgorithmModeEnum.ECB, null));
        } finally {
            pinPad.setDukptAlgorithmMode(DukptAlgorithmModeEnum.DES);
        }
    }

    /** The key enciphered (RSA, PKCS#1 v1.5) under the pinpad's new transport key of the index. */
    private static byte[] underTransportKey(PinPad pinPad, int index, byte[] key) throws Exception {
        byte[] transportKey = pinPad.getTransportKey(index, TransportKeyTypeEnum.RSA_1024, null, null);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(transportKey)));
        return rsa.doFinal(key);
    }

    /** The key with its two halves' byte pos XORed with FF (the X9.24 variants). */
    private static byte[] variant(byte[] key, int pos) {
        byte[] v = key.clone();
        v[pos] ^= (byte) 0xff;
        v[pos + 8] ^= (byte) 0xff;
        return v;
    }
}
