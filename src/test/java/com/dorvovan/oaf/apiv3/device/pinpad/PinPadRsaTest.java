package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/** RSA keys of the secure processor through the engine's PinPad. */
@RunWith(RobolectricTestRunner.class)
public class PinPadRsaTest {

    private static final byte[] DATA = hex("00112233445566778899AABBCCDDEEFF");

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void generateLoadAndCalculate() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        // a generated pair: its public key enciphers, the pinpad deciphers (PKCS#1 and raw)
        assertEquals(0, pinPad.rsaGenerateKeyPair(1, RSAKeyLenEnum.RSA_1024));
        Key publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pinPad.rsaGetPublicKey(1)));
        assertArrayEquals(DATA, pinPad.rsaCalcData(1, RSAKeyTypeEnum.PRIVATE_KEY, CalcModeEnum.DECRYPT, true,
                rsa("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, publicKey, DATA)));
        byte[] block = new byte[128];
        block[127] = 5;
        byte[] raw = pinPad.rsaCalcData(1, RSAKeyTypeEnum.PUBLIC_KEY, CalcModeEnum.ENCRYPT, false, block);
        assertArrayEquals(rsa("RSA/ECB/NoPadding", Cipher.ENCRYPT_MODE, publicKey, block), raw);
        assertArrayEquals(block, pinPad.rsaCalcData(1, RSAKeyTypeEnum.PRIVATE_KEY, CalcModeEnum.DECRYPT, false, raw));
        assertNull(pinPad.rsaGetPublicKey(2));

        // a loaded private key of the size named; its encipherment opens with the public key
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        byte[] privateKey = pair.getPrivate().getEncoded();
        assertNotEquals(0, pinPad.rsaLoadKey(2, RSAKeyTypeEnum.PRIVATE_KEY, RSAKeyLenEnum.RSA_2048, privateKey));
        assertEquals(0, pinPad.rsaLoadKey(2, RSAKeyTypeEnum.PRIVATE_KEY, RSAKeyLenEnum.RSA_1024, privateKey));
        byte[] signed = pinPad.rsaCalcData(2, RSAKeyTypeEnum.PRIVATE_KEY, CalcModeEnum.ENCRYPT, true, DATA);
        assertArrayEquals(DATA, rsa("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, pair.getPublic(), signed));

        // usInjectRsaPK: index byte and public key; the fingerprint comes back
        byte[] encoded = pair.getPublic().getEncoded();
        byte[] buffer = new byte[encoded.length + 1];
        buffer[0] = 3;
        System.arraycopy(encoded, 0, buffer, 1, encoded.length);
        assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(encoded)), pinPad.usInjectRsaPK(buffer).toUpperCase());
        byte[] enc = pinPad.rsaCalcData(3, RSAKeyTypeEnum.PUBLIC_KEY, CalcModeEnum.ENCRYPT, true, DATA);
        assertArrayEquals(DATA, rsa("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, pair.getPrivate(), enc));
        assertNull(pinPad.usInjectRsaPK(new byte[] {3, 1, 2, 3}));
    }

    private static byte[] rsa(String transformation, int mode, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }
}
