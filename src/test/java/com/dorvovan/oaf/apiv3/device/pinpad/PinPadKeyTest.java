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

/** Set-up, master keys, work keys, key existence and check values through the engine's PinPad. */
@RunWith(RobolectricTestRunner.class)
public class PinPadKeyTest {

    private static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] MK2 = hex("1111111122222222333333334444444455555555");
    private static final byte[] PIN_KEY = hex("C1C1C1C1C2C2C2C2C3C3C3C3C4C4C4C4");

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void initFormatAndRandom() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        assertEquals(0, pinPad.initPinPad(PinPadTypeEnum.INTERNAL));
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        assertTrue(pinPad.isKeyExist(1));
        assertTrue(pinPad.format());
        assertFalse(pinPad.isKeyExist(1));

        byte[] a = new byte[16];
        byte[] b = new byte[16];
        assertEquals(0, pinPad.getRandomNum(a));
        assertEquals(0, pinPad.getRandomNum(b));
        assertFalse(Arrays.equals(a, b));
        assertFalse(Arrays.equals(new byte[16], a));
    }

    @Test
    public void masterAndWorkKeys() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        // master key 1 in clear, master key 2 under it as TEK
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        byte[] mk2 = Arrays.copyOf(MK2, 16);
        assertEquals(0, pinPad.writeMkeyByTek(2, encrypt(false, MK, null, mk2), 16, 1));
        assertNotEquals(0, pinPad.writeMkeyByTek(3, encrypt(false, MK, null, mk2), 16, 9));

        // DES work key under master key 2, with its check value
        byte[] cipher = encrypt(false, mk2, null, PIN_KEY);
        assertEquals(0, pinPad.writeWKey(2, WorkKeyTypeEnum.PINKEY, concat(cipher, kcv(false, PIN_KEY)), 4));
        assertArrayEquals(kcv(false, PIN_KEY), pinPad.calcWKeyKCV(2, WorkKeyTypeEnum.PINKEY));
        assertTrue(pinPad.isKeyExist(2, WorkKeyTypeEnum.PINKEY));
        assertFalse(pinPad.isKeyExist(2, WorkKeyTypeEnum.MACKEY));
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
        byte[] envelope = rsa.doFinal(concat(MK, kcv(false, MK)));
        assertEquals(0, pinPad.writeMkeyBySecretData(4, AlgorithmModeEnum.DES, 16, 0, envelope.length, envelope, 4));
        assertTrue(pinPad.isKeyExist(4));

        // deletion
        assertTrue(pinPad.deleteWKey(2, WorkKeyTypeEnum.PINKEY));
        assertFalse(pinPad.isKeyExist(2, WorkKeyTypeEnum.PINKEY));
        assertTrue(pinPad.deleteMKey(1));
        assertFalse(pinPad.isKeyExist(1));
        assertFalse(pinPad.deleteMKey(1));
    }
}
