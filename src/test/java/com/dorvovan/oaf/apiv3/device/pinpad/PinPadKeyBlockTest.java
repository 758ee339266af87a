/*
 * Drives the engine's PinPad as the key distribution side of TR-31 and TR-34 exchanges. Each test
 * builds a fresh, formatted pinpad through PinPadTestSupport and loads a wrapping key into a slot.
 * It then feeds the pinpad key blocks or tokens made by the test and compares the returned or
 * recomputed check values with ones computed from the clear keys. TR-31 blocks come from
 * PinPadTestSupport.tr31, and two fixed blocks from another TR-31 implementation are checked as
 * well. The TR-34 test must make its calls in order: bind, request a nonce, load, then unbind.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.kcv;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.tr31;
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

/** TR-31 key blocks and TR-34 remote key loading (the test being the KDH) through the engine's PinPad. */
@RunWith(RobolectricTestRunner.class)
public class PinPadKeyBlockTest {

    /**
     * Clear keys known to the test, so expected check values can be computed locally; TMK is used
     * as a triple DES key, AES_KBPK as an AES key, and KEY under both.
     */
    private static final byte[] TMK = hex("89E88CF7931444F334BD7547FC3F380C");
    private static final byte[] AES_KBPK = hex("88E1AB2A2E3DD38C1FA039A536500CC8");
    private static final byte[] KEY = hex("F039121BEC83D26B169BDCD5B22AAF8F");
    private static final byte[] TR34_KEY = hex("0123456789ABCDEFFEDCBA9876543210");

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void workKeysUnderMasterKey() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        assertEquals(0, pinPad.writeMKey(3, TMK, 16));
        String[] usages = {"P0", "D0", "M3"};
        WorkKeyTypeEnum[] types = {WorkKeyTypeEnum.PINKEY, WorkKeyTypeEnum.TDKEY, WorkKeyTypeEnum.MACKEY};
        for (int i = 0; i < usages.length; i++) {
            byte[] key = KEY.clone();
            // Makes the three keys differ in their first byte (+0, +1, +2), so each check value is
            // distinct and calcWKeyKCV must read the slot of the given type rather than whichever
            // key was written last.
            key[0] += i;
            // Version B block with algorithm T under the master key in slot 3; the usage codes P0,
            // D0 and M3 pair by position with PINKEY, TDKEY and MACKEY, and injectTR31WK answers
            // with the check value of the key it stored.
            byte[] kcv = pinPad.injectTR31WK(3, tr31('B', usages[i], 'T', TMK, key, "", 0));
            assertArrayEquals(usages[i], kcv(false, key), kcv);
            assertArrayEquals(usages[i], kcv(false, key), pinPad.calcWKeyKCV(3, types[i]));
        }
        // Work key slots are expected at master index times 4 plus a type offset, here 3 * 4 + 2 =
        // 14 for the data key; the other tests expect offset 0 for MAC, 1 for PIN and 3 for
        // encryption keys.
        assertEquals(3 * 4 + 2, PinPadTestSupport.keyBean(3).getTdkRealIndex());
        // a version B block made by another TR-31 implementation
        assertEquals(0, pinPad.writeMKey(9, hex("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"), 16));
        // The test expects this block to carry the key of all EE bytes, wrapped under the all-FF
        // master key in slot 9.
        assertArrayEquals(kcv(false, hex("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE")), pinPad.injectTR31WK(9, ("B0096P0TE00N0000"
                + "342811F905093F2B797EB9248C1121C011C2AE41BEC63E33C9C2FDB320540D82327221AE9C5C34FB").getBytes()));

        // a block whose MAC does not match, and a block under a missing master key
        byte[] block = tr31('B', "P0", 'T', TMK, KEY, "", 0);
        // The last character belongs to the hex MAC; swapping it between '0' and '1' always
        // changes it and keeps it a hex digit, so only the MAC fails to match.
        block[block.length - 1] = (byte) (block[block.length - 1] == '0' ? '1' : '0');
        assertNull(pinPad.injectTR31WK(3, block));
        // Slot 4 never received a master key, so even a correct block yields null.
        assertNull(pinPad.injectTR31WK(4, tr31('B', "P0", 'T', TMK, KEY, "", 0)));
    }

    @Test
    public void kbpkDukptAndTmkBlocks() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        // an AES KBPK, and a work key in a version D block under it
        assertEquals(0, pinPad.injectKBPK(5, AES_KBPK, 16));
        // The trailing argument is compared with the block's key version field, which tr31 always
        // writes as "00": with "00" the key loads, and with "01" the same block is refused.
        assertEquals(0, pinPad.injectTr31Key(5, 1, tr31('D', "D0", 'A', AES_KBPK, KEY, "", 0), null, "00".getBytes()));
        // AES check values are taken over a 16-byte zero block, hence kcv(true, ...).
        assertArrayEquals(kcv(true, KEY), pinPad.calcWKeyKCV(5, WorkKeyTypeEnum.TDKEY));
        assertNotEquals(0, pinPad.injectTr31Key(5, 1, tr31('D', "D0", 'A', AES_KBPK, KEY, "", 0), null, "01".getBytes()));

        // a DUKPT initial key with its KSN in the KS optional block
        assertEquals(0, pinPad.injectKBPK(6, TMK, 16));
        // Optional block KS with length 18 hex, which is 24 characters: 4 for its id and length
        // plus the 20-character KSN; the header's optional block count is passed as 1 to match.
        String ks = "KS18" + "FFFF9876543210E00000";
        // Usage B1 is TR-31's initial DUKPT key.
        assertEquals(0, pinPad.dukptKeyInjectWithTR31(6, 0, tr31('B', "B1", 'T', TMK, KEY, ks, 1)));

        // a master key under a TMK
        assertEquals(0, pinPad.writeMKey(7, TMK, 16));
        // A K0 block carries KEY wrapped under the TMK in slot 7.
        assertEquals(0, pinPad.injectTr31KeyWithTMK(7, 0, tr31('B', "K0", 'T', TMK, KEY, "", 0), null));
        assertTrue(pinPad.isKeyExist(7));
        // This P0 block is wrapped under KEY, so it loads only if slot 7's wrapping key is now
        // KEY; its payload is the TMK, hence the TMK check value.
        assertArrayEquals(kcv(false, TMK), pinPad.injectTR31WK(7, tr31('B', "P0", 'T', KEY, TMK, "", 0)));

        // a version D block made by another TR-31 implementation
        assertEquals(0, pinPad.injectKBPK(8, hex("A1A10101010101010101010101010102"), 16));
        // A fixed version D block from another implementation under this AES KBPK; the next
        // assertion gives the key it is expected to carry.
        assertEquals(0, pinPad.injectTr31Key(8, 1, ("D0144D0AB00S000042766B9265B2DF93AE6E29B58135B77A2F616C8D515ACDBE6A5626F79FA7"
                + "B4071E9EE1423C6D7970FA2B965D18B23922B5B2E5657495E03CD857FD37018E111B").getBytes(), null));
        assertArrayEquals(kcv(true, hex("C1C1C1C1C1C1C1C1C1C1C1C1C1C1C1C1")), pinPad.calcWKeyKCV(8, WorkKeyTypeEnum.TDKEY));

        // a bad MAC is refused
        byte[] block = tr31('D', "D0", 'A', AES_KBPK, KEY, "", 0);
        // Flips the low bit of a character in the MAC, so the block no longer matches its MAC.
        block[block.length - 2] ^= 1;
        assertNotEquals(0, pinPad.injectTr31Key(5, 1, block, null));
    }

    @Test
    public void tr34BindLoadKeyAndUnbind() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        assertNotNull(pinPad.tr34GetVersion());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair kdh = generator.generateKeyPair();
        // Before binding there is no KDH, so no nonce is issued.
        assertNull(pinPad.tr34RemoteKeyLoadRequest(0));

        // The bind request yields the KRD's RSA public key in X.509 SubjectPublicKeyInfo encoding.
        PublicKey krd = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pinPad.tr34BindCertRequest()));
        assertEquals(0, pinPad.tr34BindCertResponse(kdh.getPublic().getEncoded()));
        // A second bind while already bound is refused.
        assertNotEquals(0, pinPad.tr34BindCertResponse(kdh.getPublic().getEncoded()));

        // key token: the key under the KRD's public key, signed with the nonce
        byte[] nonce = pinPad.tr34RemoteKeyLoadRequest(0);
        // The key is wrapped with RSA-OAEP (SHA-256, MGF1) under the KRD's public key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, krd);
        byte[] wrapped = rsa.doFinal(TR34_KEY);
        // Token layout: a zero byte, the wrapped key's length as a 2-byte big-endian number, then
        // the wrapped key; with a 2048-bit key that is 3 + 256 = 259 bytes.
        ByteBuffer token = ByteBuffer.allocate(3 + wrapped.length).put((byte) 0).putShort((short) wrapped.length).put(wrapped);
        // The signed data puts two 4-byte integers, 1 and 9, ahead of the token; 9 is the slot
        // later passed in the index array, and neither integer is sent inside the token.
        byte[] signed = ByteBuffer.allocate(8 + token.capacity()).putInt(1).putInt(9).put(token.array()).array();
        byte[] signature = sign(kdh.getPrivate(), nonce, signed);
        byte[] bad = signature.clone();
        bad[0] ^= 1;
        // One flipped bit in the signature makes the load return null.
        assertNull(pinPad.tr34RemoteKeyLoadResponse(new int[] {9}, tokenWith(token.array(), bad)));
        // The retry signs a freshly requested nonce rather than the one the refused attempt used.
        nonce = pinPad.tr34RemoteKeyLoadRequest(0);
        signature = sign(kdh.getPrivate(), nonce, signed);
        // With a good signature the key goes to slot 9 and its DES check value is returned.
        assertArrayEquals(kcv(false, TR34_KEY), pinPad.tr34RemoteKeyLoadResponse(new int[] {9}, tokenWith(token.array(), signature)));
        assertTrue(pinPad.isKeyExist(9));

        // unbind with the KDH's signature of the unbind nonce
        byte[] unbindNonce = pinPad.tr34UnbindCertRequest(0);
        // The unbind signature covers only the unbind nonce, because sign is given empty data;
        // after unbinding, no nonce is issued any more.
        assertEquals(0, pinPad.tr34UnbindCertResponse(sign(kdh.getPrivate(), unbindNonce, new byte[0])));
        assertNull(pinPad.tr34RemoteKeyLoadRequest(0));
    }

    /**
     * Appends to the key part a 2-byte big-endian signature length and then the signature, e.g.
     * 259 + 2 + 256 bytes for 2048-bit RSA.
     */
    private static byte[] tokenWith(byte[] keys, byte[] signature) {
        byte[] token = Arrays.copyOf(keys, keys.length + 2 + signature.length);
        ByteBuffer.wrap(token, keys.length, 2 + signature.length).putShort((short) signature.length).put(signature);
        return token;
    }

    /**
     * SHA256withRSA over the nonce followed by the data, the same as signing their concatenation.
     */
    private static byte[] sign(PrivateKey key, byte[] nonce, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(nonce);
        signer.update(data);
        return signer.sign();
    }
}
