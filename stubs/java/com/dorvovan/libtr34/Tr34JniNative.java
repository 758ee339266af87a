/*
 * Stand-in for the terminal's TR-34 library (a JNI library on the real terminal): the key
 * receiving device (KRD) side of TR-34 binding, unbinding and two-pass remote key transport, with
 * plain encodings in place of the CMS structures and the same kinds of cryptography (RSA keys,
 * RSA-OAEP key transport, RSA signatures, random nonces). The KRD's RSA key pair is generated on
 * first use; the bound key distribution host (KDH) is known by its RSA public key.
 *
 * Commands: 0 version text; 3 bind request: out = the KRD's public key (X.509 encoding); 4 bind
 * response: in = the KDH's public key; 5 unbind request: in = one byte nonce length, out = the
 * nonce; 6 unbind response: in = the KDH's SHA256withRSA signature of that nonce; 7 key token
 * request: in = one byte nonce length, out = the nonce; 8 key token response: in = u32 count n,
 * n u32 key ids, then the token: n entries (u8 algorithm 0 DES/triple DES or 1 AES, u16 length,
 * the key enciphered with RSA/ECB/OAEPWithSHA-256AndMGF1Padding under the KRD's public key),
 * then u16 length and the KDH's SHA256withRSA signature over the nonce followed by everything
 * before the signature. Each key is written as master key key id of the secure processor; out
 * = the keys' 4-byte check values. Results: 0, -1 bad input, -2 wrong state, -3 bad signature.
 */
package com.dorvovan.libtr34;

import com.obmelio.ddiinterface.Ddi;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class Tr34JniNative {

    private static final byte[] VERSION = "TR-34 2019".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom sRandom = new SecureRandom();
    private static KeyPair sKrdKeys;
    private static PublicKey sKdhKey;
    private static byte[] sUnbindNonce;
    private static byte[] sKeyTokenNonce;

    public static synchronized int ddi_security_pinpad_tr34_cmd_deal(int dev, int cmd, int inLen, byte[] in,
                                                                     int[] outLen, byte[] out, int outCap) {
        byte[] input = in == null ? new byte[0] : Arrays.copyOf(in, Math.min(inLen, in.length));
        byte[] reply;
        try {
            switch (cmd) {
                case 0:
                    reply = VERSION;
                    break;
                case 3:
                    reply = krdKeys().getPublic().getEncoded();
                    break;
                case 4:
                    if (sKdhKey != null) {
                        return -2;
                    }
                    sKdhKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(input));
                    return 0;
                case 5:
                case 7:
                    if (sKdhKey == null || input.length != 1 || input[0] < 1) {
                        return sKdhKey == null ? -2 : -1;
                    }
                    reply = new byte[input[0]];
                    sRandom.nextBytes(reply);
                    if (cmd == 5) {
                        sUnbindNonce = reply;
                    } else {
                        sKeyTokenNonce = reply;
                    }
                    break;
                case 6:
                    if (sKdhKey == null || sUnbindNonce == null) {
                        return -2;
                    }
                    if (!verify(sUnbindNonce, input, 0, input)) {
                        return -3;
                    }
                    sKdhKey = null;
                    sUnbindNonce = null;
                    return 0;
                case 8:
                    if (sKdhKey == null || sKeyTokenNonce == null) {
                        return -2;
                    }
                    ByteArrayOutputStream kcvs = new ByteArrayOutputStream();
                    int ret = loadKeys(input, kcvs);
                    if (ret != 0) {
                        return ret;
                    }
                    reply = kcvs.toByteArray();
                    break;
                default:
                    return -1;
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            return -1;
        }
        if (outLen == null || out == null || reply.length > Math.min(outCap, out.length)) {
            return -1;
        }
        System.arraycopy(reply, 0, out, 0, reply.length);
        outLen[0] = reply.length;
        return 0;
    }

    /** Checks the key token's signature, deciphers its keys and writes them; the nonce is used up. */
    private static int loadKeys(byte[] input, ByteArrayOutputStream kcvs) throws GeneralSecurityException {
        ByteBuffer buffer = ByteBuffer.wrap(input);
        int count = buffer.getInt();
        if (count < 1 || count > 64) {
            return -1;
        }
        int[] keyIds = new int[count];
        for (int i = 0; i < count; i++) {
            keyIds[i] = buffer.getInt();
        }
        int[] algs = new int[count];
        byte[][] wrapped = new byte[count][];
        for (int i = 0; i < count; i++) {
            algs[i] = buffer.get() & 0xff;
            wrapped[i] = new byte[buffer.getShort() & 0xffff];
            buffer.get(wrapped[i]);
        }
        int signed = buffer.position();
        byte[] signature = new byte[buffer.getShort() & 0xffff];
        buffer.get(signature);
        if (buffer.hasRemaining()) {
            return -1;
        }
        byte[] nonce = sKeyTokenNonce;
        sKeyTokenNonce = null;
        if (!verify(nonce, input, signed, signature)) {
            return -3;
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, krdKeys().getPrivate());
        for (int i = 0; i < count; i++) {
            byte[] key = rsa.doFinal(wrapped[i]);
            int ret = Ddi.ddi_innerkey_inject(Ddi.KEY_REGION_MASTER, keyIds[i], algs[i], -1, key, key.length, 0);
            if (ret != 0) {
                return -1;
            }
            byte[] kcv = new byte[4];
            Ddi.ddi_innerkey_get_kcv(Ddi.KEY_REGION_MASTER, keyIds[i], kcv);
            kcvs.write(kcv, 0, 4);
        }
        return 0;
    }

    /** Whether signature is the KDH's signature of the nonce followed by the first len bytes of data. */
    private static boolean verify(byte[] nonce, byte[] data, int len, byte[] signature)
            throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(sKdhKey);
        verifier.update(nonce);
        verifier.update(data, 0, len);
        return verifier.verify(signature);
    }

    private static KeyPair krdKeys() throws GeneralSecurityException {
        if (sKrdKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, sRandom);
            sKrdKeys = generator.generateKeyPair();
        }
        return sKrdKeys;
    }
}
