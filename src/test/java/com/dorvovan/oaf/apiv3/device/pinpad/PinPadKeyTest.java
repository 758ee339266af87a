/*
 * Exercises key storage in the engine's PinPad, each test starting from PinPadTestSupport.pinPad,
 * which formats the pinpad and sets DES mode. Keys are prepared in clear with the support class's
 * encrypt and kcv. They reach the pinpad wrapped under a master key, an RSA transport key, a KEK
 * or a pair of NETS keys. Stored keys are then checked through isKeyExist, calcWKeyKCV and the key
 * store record from keyBean. Refusals are checked both by return code and by the key staying
 * absent, and one test counts open key store files to check that refused writes close the store.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.concat;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.encrypt;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.kcv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/** Set-up, master keys, work keys, key existence, check values, KEKs and NETS keys through the engine's PinPad. */
@RunWith(RobolectricTestRunner.class)
public class PinPadKeyTest {

    /**
     * MK2 is 20 bytes; masterAndWorkKeys uses only its first 16.
     */
    private static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] MK2 = hex("1111111122222222333333334444444455555555");
    private static final byte[] PIN_KEY = hex("C1C1C1C1C2C2C2C2C3C3C3C3C4C4C4C4");
    private static final byte[] KEK = hex("2222222233333333444444445555555A");
    private static final byte[] WK = hex("6666666677777777888888889999999B");
    private static final byte[] GKM = hex("A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8");
    private static final byte[] BSEED = hex("0F0E0D0C0B0A09080706050403020100");
    /**
     * An 8-byte IV, one triple DES block, for the CBC encipherment of the NETS keys.
     */
    private static final byte[] IV = hex("0102030405060708");

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void initFormatAndRandom() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        assertEquals(0, pinPad.initPinPad(PinPadTypeEnum.INTERNAL));
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        assertTrue(pinPad.isKeyExist(1));
        // format returns true and removes the master key just written.
        assertTrue(pinPad.format());
        assertFalse(pinPad.isKeyExist(1));

        byte[] a = new byte[16];
        byte[] b = new byte[16];
        assertEquals(0, pinPad.getRandomNum(a));
        assertEquals(0, pinPad.getRandomNum(b));
        // Two 16-byte draws must differ, and the first must not be all zero.
        assertFalse(Arrays.equals(a, b));
        assertFalse(Arrays.equals(new byte[16], a));
    }

    @Test
    public void masterAndWorkKeys() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        // master key 1 in clear, master key 2 under it as TEK
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        byte[] mk2 = Arrays.copyOf(MK2, 16);
        // The last argument names the master key slot used as TEK; slot 1 holds MK, while slot 9
        // is empty, so the next call is refused.
        assertEquals(0, pinPad.writeMkeyByTek(2, encrypt(false, MK, null, mk2), 16, 1));
        assertNotEquals(0, pinPad.writeMkeyByTek(3, encrypt(false, MK, null, mk2), 16, 9));

        // DES work key under master key 2, with its check value
        byte[] cipher = encrypt(false, mk2, null, PIN_KEY);
        // The work key is sent as its cipher followed by its 4-byte check value, whose length is
        // the last argument; the pinpad deciphers it under master key 2 and compares.
        assertEquals(0, pinPad.writeWKey(2, WorkKeyTypeEnum.PINKEY, concat(cipher, kcv(false, PIN_KEY)), 4));
        assertArrayEquals(kcv(false, PIN_KEY), pinPad.calcWKeyKCV(2, WorkKeyTypeEnum.PINKEY));
        assertTrue(pinPad.isKeyExist(2, WorkKeyTypeEnum.PINKEY));
        assertFalse(pinPad.isKeyExist(2, WorkKeyTypeEnum.MACKEY));
        // 2 * 4 + 1 = 9 for the PIN key of master key 2.
        assertEquals(2 * 4 + 1, PinPadTestSupport.keyBean(2).getTpkRealIndex());
        // a key that does not decipher to its check value is refused
        assertNotEquals(0, pinPad.writeWKey(2, WorkKeyTypeEnum.MACKEY, concat(cipher, new byte[4]), 4));
        assertFalse(pinPad.isKeyExist(2, WorkKeyTypeEnum.MACKEY));

        // AES master key and AES work key
        pinPad.setAlgorithmMode(AlgorithmModeEnum.AES);
        assertEquals(0, pinPad.writeMKey(3, MK, 16));
        byte[] aesCipher = encrypt(true, MK, null, PIN_KEY);
        assertEquals(0, pinPad.writeAesWkey(3, WorkKeyTypeEnum.TDKEY, concat(aesCipher, kcv(true, PIN_KEY)), 4));
        assertArrayEquals(kcv(true, PIN_KEY), pinPad.calcWKeyKCV(3, WorkKeyTypeEnum.TDKEY));
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DES);

        // master key under the transport key, in an RSA envelope with its check value
        byte[] transportKey = pinPad.getTransportKey(4, TransportKeyTypeEnum.RSA_2048, null, null);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(transportKey));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        // The envelope holds the clear MK followed by its 4-byte check value, 20 bytes under
        // PKCS#1 v1.5 padding.
        byte[] envelope = rsa.doFinal(concat(MK, kcv(false, MK)));
        assertEquals(0, pinPad.writeMkeyBySecretData(4, AlgorithmModeEnum.DES, 16, 0, envelope.length, envelope, 4));
        assertTrue(pinPad.isKeyExist(4));

        // deletion
        assertTrue(pinPad.deleteWKey(2, WorkKeyTypeEnum.PINKEY));
        assertFalse(pinPad.isKeyExist(2, WorkKeyTypeEnum.PINKEY));
        assertTrue(pinPad.deleteMKey(1));
        assertFalse(pinPad.isKeyExist(1));
        // Deleting an absent master key returns false.
        assertFalse(pinPad.deleteMKey(1));
    }

    @Test
    public void kekAndWorkKeyUnderKek() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        // the KEK deciphered under the master key named by the version
        assertEquals(0, pinPad.writeKek(8, encrypt(false, MK, null, KEK), 16, 1, DecryptKeyAlgorithmEnum.TDES));
        assertTrue(pinPad.isKeyExist(8));
        // Here 8 is the KEK slot and 9 the slot the work key goes to.
        assertEquals(0, pinPad.writeWKeyByKek(9, encrypt(false, KEK, null, WK), 16, 8, WorkKeyTypeEnum.MACKEY,
                DecryptKeyAlgorithmEnum.TDES));
        assertArrayEquals(kcv(false, WK), pinPad.calcWKeyKCV(9, WorkKeyTypeEnum.MACKEY));
        // 9 * 4 + 0 = 36, MAC keys having offset 0.
        assertEquals(9 * 4, PinPadTestSupport.keyBean(9).getTakRealIndex());
        // no KEK at the index given as version
        assertNotEquals(0, pinPad.writeWKeyByKek(9, WK, 16, 7, WorkKeyTypeEnum.PINKEY, DecryptKeyAlgorithmEnum.TDES));
    }

    @Test
    public void olderFirmwareVersionFormatMeansNoNewInterface() throws Exception {
        // bytes 8 to 13 are "21-OLD", not a date
        PinPadTestSupport.sim(mFolder.newFile(), "firmwarever.2=V1.2.3 K21-OLD-FORMAT\n");
        assertFalse(PinPadUtils.isSupportNewInterface());
    }

    @Test
    public void refusedNetsKeysLeaveTheKeyStoreClosed() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        assertEquals(0, pinPad.writeMKey(8, KEK, 16));
        // Count of open keystore.db descriptors before the refused writes; no refused write may
        // leave it higher.
        int open = PinPadTestSupport.openKeyStores();
        // 12 bytes are no DES key: the driver refuses them
        assertNotEquals(0, pinPad.writeGkmKey(10, new byte[12], 12, 8));
        assertTrue(PinPadTestSupport.openKeyStores() <= open);
        assertNotEquals(0, pinPad.writeBseedKey(11, new byte[12], 12, 8));
        assertTrue(PinPadTestSupport.openKeyStores() <= open);
    }

    @Test
    public void gkmBseedAndSessionKey() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        assertEquals(0, pinPad.writeMKey(8, KEK, 16));
        // The IV applies to the NETS key writes below, which the test enciphers in CBC with the
        // same IV.
        pinPad.setCipherInitializationVector(IV);
        assertEquals(0, pinPad.writeGkmKey(10, encrypt(false, KEK, IV, GKM), 16, 8));
        assertEquals(0, pinPad.writeBseedKey(11, encrypt(false, KEK, IV, BSEED), 16, 8));
        assertTrue(pinPad.isKeyExist(10));
        assertTrue(pinPad.isKeyExist(11));

        byte[] csnCan = hex("1000000000000001200000000000000A");
        byte[] trnCrn = hex("3132333435363738393A3B3C3D3E3F40");
        byte[] derive = concat(csnCan, trnCrn);
        pinPad.setCipherMode(CipherModeEnum.ECB);
        // Slots 10 and 11 supply the GKM and the Bseed, 32 is the length of derive, and no
        // expected check value is given (null, length 0).
        assertEquals(0, pinPad.generateSessionKey(12, WorkKeyTypeEnum.ENCRYPTIONKEY, new byte[] {10, 11}, derive,
                null, 32, 0, CalcModeEnum.ENCRYPT));
        // session key: TRN/CRN enciphered under (GKM enciphering CSN and CAN) XOR Bseed
        byte[] cardKey = encrypt(false, GKM, null, csnCan);
        for (int i = 0; i < 16; i++) {
            cardKey[i] ^= BSEED[i];
        }
        byte[] session = encrypt(false, cardKey, null, trnCrn);
        assertArrayEquals(kcv(false, session), pinPad.calcWKeyKCV(12, WorkKeyTypeEnum.ENCRYPTIONKEY));
        // 12 * 4 + 3 = 51, encryption keys having offset 3.
        assertEquals(12 * 4 + 3, PinPadTestSupport.keyBean(12).getTekRealIndex());

        // a wrong expected check value removes the new key
        assertNotEquals(0, pinPad.generateSessionKey(13, WorkKeyTypeEnum.PINKEY, new byte[] {10, 11}, derive,
                new byte[4], 32, 4, CalcModeEnum.ENCRYPT));
        // The refused key is not left in slot 13.
        assertFalse(pinPad.isKeyExist(13, WorkKeyTypeEnum.PINKEY));
        // a missing Bseed key
        assertNotEquals(0, pinPad.generateSessionKey(14, WorkKeyTypeEnum.PINKEY, new byte[] {10, 15}, derive,
                null, 32, 0, CalcModeEnum.ENCRYPT));
    }
}
