package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.kcv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/** TR-34 binding, remote key loading and unbinding through the engine's PinPad, the test being the KDH. */
@RunWith(RobolectricTestRunner.class)
public class PinPadTr34Test {

    private static final byte[] KEY = hex("0123456789ABCDEFFEDCBA9876543210");

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void bindLoadKeyAndUnbind() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        assertNotNull(pinPad.tr34GetVersion());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair kdh = generator.generateKeyPair();
        assertNull(pinPad.tr34RemoteKeyLoadRequest(0));

        PublicKey krd = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pinPad.tr34BindCertRequest()));
        assertEquals(0, pinPad.tr34BindCertResponse(kdh.getPublic().getEncoded()));
        assertNotEquals(0, pinPad.tr34BindCertResponse(kdh.getPublic().getEncoded()));

        // key token: the key under the KRD's public key, signed with the nonce
        byte[] nonce = pinPad.tr34RemoteKeyLoadRequest(0);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, krd);
        byte[] wrapped = rsa.doFinal(KEY);
        ByteBuffer token = ByteBuffer.allocate(3 + wrapped.length).put((byte) 0).putShort((short) wrapped.length).put(wrapped);
        byte[] signed = ByteBuffer.allocate(8 + token.capacity()).putInt(1).putInt(9).put(token.array()).array();
        byte[] signature = sign(kdh.getPrivate(), nonce, signed);
        byte[] bad = signature.clone();
        bad[0] ^= 1;
        assertNull(pinPad.tr34RemoteKeyLoadResponse(new int[] {9}, tokenWith(token.array(), bad)));
        nonce = pinPad.tr34RemoteKeyLoadRequest(0);
        signature = sign(kdh.getPrivate(), nonce, signed);
        assertArrayEquals(kcv(false, KEY), pinPad.tr34RemoteKeyLoadResponse(new int[] {9}, tokenWith(token.array(), signature)));
        assertTrue(pinPad.isKeyExist(9));

        // unbind with the KDH's signature of the unbind nonce
        byte[] unbindNonce = pinPad.tr34UnbindCertRequest(0);
        assertEquals(0, pinPad.tr34UnbindCertResponse(sign(kdh.getPrivate(), unbindNonce, new byte[0])));
        assertNull(pinPad.tr34RemoteKeyLoadRequest(0));
    }

    private static byte[] tokenWith(byte[] keys, byte[] signature) {
        byte[] token = Arrays.copyOf(keys, keys.length + 2 + signature.length);
        ByteBuffer.wrap(token, keys.length, 2 + signature.length).putShort((short) signature.length).put(signature);
        return token;
    }

    private static byte[] sign(PrivateKey key, byte[] nonce, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(nonce);
        signer.update(data);
        return signer.sign();
    }
}
