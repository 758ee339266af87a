package com.dorvovan.oaf.apiv3.device.pinpad;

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

/** KEK, work key under a KEK, NETS GKM and Bseed keys and session keys through the engine's PinPad. */
@RunWith(RobolectricTestRunner.class)
public class PinPadNetsTest {

    private static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] KEK = hex("2222222233333333444444445555555A");
    private static final byte[] WK = hex("6666666677777777888888889999999B");
    private static final byte[] GKM = hex("A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8");
    private static final byte[] BSEED = hex("0F0E0D0C0B0A09080706050403020100");
    private static final byte[] IV = hex("0102030405060708");

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void kekAndWorkKeyUnderKek() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        // the KEK deciphered under the master key named by the version
        assertEquals(0, pinPad.writeKek(8, encrypt(false, MK, null, KEK), 16, 1, DecryptKeyAlgorithmEnum.TDES));
        assertTrue(pinPad.isKeyExist(8));
        assertEquals(0, pinPad.writeWKeyByKek(9, encrypt(false, KEK, null, WK), 16, 8, WorkKeyTypeEnum.MACKEY,
                DecryptKeyAlgorithmEnum.TDES));
        assertArrayEquals(kcv(false, WK), pinPad.calcWKeyKCV(9, WorkKeyTypeEnum.MACKEY));
        assertEquals(9 * 4, PinPadTestSupport.keyBean(9).getTakRealIndex());
        // no KEK at the index given as version
        assertNotEquals(0, pinPad.writeWKeyByKek(9, WK, 16, 7, WorkKeyTypeEnum.PINKEY, DecryptKeyAlgorithmEnum.TDES));
    }

    @Test
    public void gkmBseedAndSessionKey() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "");
        assertEquals(0, pinPad.writeMKey(8, KEK, 16));
        pinPad.setCipherInitializationVector(IV);
        assertEquals(0, pinPad.writeGkmKey(10, encrypt(false, KEK, IV, GKM), 16, 8));
        assertEquals(0, pinPad.writeBseedKey(11, encrypt(false, KEK, IV, BSEED), 16, 8));
        assertTrue(pinPad.isKeyExist(10));
        assertTrue(pinPad.isKeyExist(11));

        byte[] csnCan = hex("1000000000000001200000000000000A");
        byte[] trnCrn = hex("3132333435363738393A3B3C3D3E3F40");
        byte[] derive = PinPadTestSupport.concat(csnCan, trnCrn);
        pinPad.setCipherMode(CipherModeEnum.ECB);
        assertEquals(0, pinPad.generateSessionKey(12, WorkKeyTypeEnum.ENCRYPTIONKEY, new byte[] {10, 11}, derive,
                null, 32, 0, CalcModeEnum.ENCRYPT));
        // session key: TRN/CRN enciphered under (GKM enciphering CSN and CAN) XOR Bseed
        byte[] cardKey = encrypt(false, GKM, null, csnCan);
        for (int i = 0; i < 16; i++) {
            cardKey[i] ^= BSEED[i];
        }
        byte[] session = encrypt(false, cardKey, null, trnCrn);
        assertArrayEquals(kcv(false, session), pinPad.calcWKeyKCV(12, WorkKeyTypeEnum.ENCRYPTIONKEY));
        assertEquals(12 * 4 + 3, PinPadTestSupport.keyBean(12).getTekRealIndex());

        // a wrong expected check value removes the new key
        assertNotEquals(0, pinPad.generateSessionKey(13, WorkKeyTypeEnum.PINKEY, new byte[] {10, 11}, derive,
                new byte[4], 32, 4, CalcModeEnum.ENCRYPT));
        assertFalse(pinPad.isKeyExist(13, WorkKeyTypeEnum.PINKEY));
        // a missing Bseed key
        assertNotEquals(0, pinPad.generateSessionKey(14, WorkKeyTypeEnum.PINKEY, new byte[] {10, 15}, derive,
                null, 32, 0, CalcModeEnum.ENCRYPT));
    }
}
