/*
 * Checks the PinPad's input paths end to end. Each test writes what the cardholder types into a
 * sim file (pin=, text=, manual.* and sred.* entries) and builds a PinPad whose master key 1 holds
 * a known PIN key. It then starts an input call, whose result arrives on a listener as a code and
 * data pair. mResults queues these pairs and result() takes them. PIN blocks are deciphered with
 * the JCE and XORed with the PAN field where the format needs it, so the assertions compare plain
 * PIN fields rather than ciphertext.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.concat;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.encrypt;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.kcv;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.next;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.results;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECvvMode;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** PIN entry, keyboard and layouts, text and card input, P2PE through the engine's PinPad; the cardholder types in the sim file. */
@RunWith(RobolectricTestRunner.class)
public class PinPadInputTest {

    private static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] PIN_KEY = hex("C1C1C1C1C2C2C2C2C3C3C3C3C4C4C4C4");
    private static final String PAN = "4761739001010119";
    private static final String SRED_KEY = "00112233445566778899AABBCCDDEEFF";
    /**
     * Passed as the layout's key array and left zero; the tests check only the digits the layout
     * calls return.
     */
    private static final int[] KEYS = new int[48];

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Every result from mListener lands here as {code, data}, and result() takes them in order.
     */
    private final BlockingQueue<Object[]> mResults = results();
    private final OnPinPadInputListener mListener = (code, data) -> mResults.add(new Object[] {code, data});

    /** A pinpad whose master key 1 has PIN_KEY (triple DES, or AES) as PIN key. */
    private PinPad pinPad(String sim, boolean aes) throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), sim);
        pinPad.setAlgorithmMode(aes ? AlgorithmModeEnum.AES : AlgorithmModeEnum.DES);
        // Master key 1 is the 16-byte MK; the PIN work key is written as PIN_KEY enciphered under
        // it, followed by its check value.
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        byte[] wk = concat(encrypt(aes, MK, null, PIN_KEY), kcv(aes, PIN_KEY));
        assertEquals(0, aes ? pinPad.writeAesWkey(1, WorkKeyTypeEnum.PINKEY, wk, 4)
                : pinPad.writeWKey(1, WorkKeyTypeEnum.PINKEY, wk, 4));
        // Masked echo and clear-all are the starting modes; keyboardModesAndLayouts switches to
        // clear-last later.
        pinPad.setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum.MASK);
        pinPad.setPinKeyboardClearMode(PinKeyboardClearModeEnum.CLEAR_ALL);
        return pinPad;
    }

    private static byte[] decrypt(boolean aes, byte[] key, byte[] data) throws Exception {
        // A JCE triple DES key is 24 bytes, so the two-key value is extended to K1 K2 K1 by
        // repeating its first half.
        byte[] k = aes ? key : concat(key, Arrays.copyOf(key, 8));
        Cipher cipher = Cipher.getInstance(aes ? "AES/ECB/NoPadding" : "DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, aes ? "AES" : "DESede"));
        return cipher.doFinal(data);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = a.clone();
        for (int i = 0; i < r.length; i++) {
            r[i] ^= b[i];
        }
        return r;
    }

    private Object[] result() throws InterruptedException {
        return next(mResults);
    }

    @Test
    public void onlinePinBlockDeciphersToTheTypedPin() throws Exception {
        PinPad pinPad = pinPad("pin=1234\n", false);
        int[] length = new int[1];
        assertEquals(0, pinPad.inputOnlinePin(length, 10, PAN, 1, PinAlgorithmModeEnum.ISO9564FMT0, mListener));
        Object[] r = result();
        assertEquals(0, r[0]);
        assertEquals(4, length[0]);
        // In format 0, the PAN field is four zeros plus the 12 rightmost PAN digits without the
        // check digit, so 4761739001010119 gives 0000173900101011. After the XOR, what remains is
        // 04, the PIN 1234 and F fill.
        byte[] field = xor(decrypt(false, PIN_KEY, (byte[]) r[1]), hex("0000173900101011"));
        assertEquals("041234FFFFFFFFFF", hex(field));

        // format 4 (AES): E(E(PIN field) XOR PAN field)
        pinPad = pinPad("pin=98765\n", true);
        assertEquals(0, pinPad.inputOnlinePin(null, 10, PAN.getBytes(StandardCharsets.US_ASCII), 1,
                PinAlgorithmModeEnum.ISO9564FMT4, mListener));
        r = result();
        assertEquals(0, r[0]);
        // Format 4 is undone in reverse: decipher, XOR with the PAN field (4 for sixteen digits
        // minus twelve, then the PAN, then zero fill), and decipher again. Only the first half is
        // compared because the rest of the PIN field is random fill.
        field = decrypt(true, PIN_KEY, xor(decrypt(true, PIN_KEY, (byte[]) r[1]), hex("44761739001010119000000000000000")));
        assertTrue(hex(field).startsWith("4598765AAAAAAAAA"));
    }

    @Test
    public void offlineAndEpsPinBlocks() throws Exception {
        PinPad pinPad = pinPad("pin=4321\n", false);
        assertEquals(0, pinPad.inputOfflinePin(new int[1], 10, mListener));
        // An offline block comes back in the clear: control 2, length 4, the PIN and F fill.
        assertArrayEquals(new Object[] {0, hex("244321FFFFFFFFFF")}, result());

        // EPS: the PIN block (format 1) under a session key sent enciphered under the PIN key
        byte[] sessionKey = hex("A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8");
        assertEquals(0, pinPad.inputOnlinePinEps(null, 10, encrypt(false, PIN_KEY, null, sessionKey), 1, mListener));
        Object[] r = result();
        assertEquals(0, r[0]);
        // The format 1 fill after the PIN is not fixed, so only control 1, length 4 and the PIN
        // 4321 are checked.
        assertTrue(hex(decrypt(false, sessionKey, (byte[]) r[1])).startsWith("144321"));

        BlockingQueue<Object[]> eps = results();
        assertEquals(0, pinPad.EpsInputOnlinePin(null, 10, 1, (code, len) -> eps.add(new Object[] {code, len})));
        // The EPS listener reports the PIN length, not a block; the block is requested separately
        // below.
        assertArrayEquals(new Object[] {0, 4}, next(eps));
        int[] len = new int[1];
        byte[] block = pinPad.EpsCalPinBlock(0, len, PAN.getBytes(StandardCharsets.US_ASCII));
        // EpsCalPinBlock builds an eight-byte format 0 block under the PIN key from the PIN just
        // typed.
        assertEquals(8, len[0]);
        assertEquals("044321FFFFFFFFFF", hex(xor(decrypt(false, PIN_KEY, block), hex("0000173900101011"))));
        // Seeded with -1 so the assertion shows that EpsClosePinpad wrote the 0.
        int[] state = {-1};
        assertEquals(0, pinPad.EpsClosePinpad(state));
        assertEquals(0, state[0]);
        // Once the pinpad is closed, no block can be computed from the earlier entry.
        assertNull(pinPad.EpsCalPinBlock(0, len, PAN.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void timeoutAndCancelReachTheListener() throws Exception {
        PinPad pinPad = pinPad("", false);
        // The sim file is empty, so nothing is typed and the one-second wait ends with
        // RESULT_TIMEOUT and no data.
        assertEquals(0, pinPad.inputOfflinePin(null, 1, mListener));
        assertArrayEquals(new Object[] {PinPadImpl.RESULT_TIMEOUT, null}, result());

        assertFalse(pinPad.cancelInput());
        assertEquals(0, pinPad.inputOnlinePin(null, 30, PAN, 1, PinAlgorithmModeEnum.ISO9564FMT0, mListener));
        assertTrue(pinPad.isInputting());
        // A second entry while one is running is refused at once with RESULT_FAIL, not through the
        // listener.
        assertEquals(PinPadImpl.RESULT_FAIL, pinPad.inputOfflinePin(null, 30, mListener));
        assertTrue(pinPad.cancelInput());
        assertArrayEquals(new Object[] {PinPadImpl.RESULT_CANCELLED, null}, result());
        assertFalse(pinPad.isInputting());

        // a PIN key missing, a PIN too short
        PinPadTestSupport.sim(new File(System.getProperty("ddi.sim")), "pin=1234\n");
        assertEquals(0, pinPad.inputOnlinePin(null, 10, PAN, 2, PinAlgorithmModeEnum.ISO9564FMT0, mListener));
        // Master key 2 holds no PIN key, so the entry ends with -2 on the listener.
        assertEquals(-2, result()[0]);
        PinPadTestSupport.sim(new File(System.getProperty("ddi.sim")), "pin=123\n");
        assertEquals(0, pinPad.inputOfflinePin(null, 10, mListener));
        assertEquals(PinPadImpl.RESULT_FAIL, result()[0]);
    }

    @Test
    public void keyboardModesAndLayouts() throws Exception {
        PinPad pinPad = pinPad("pin=12C3456\n", false);
        PinpadLayoutEntity layout = new PinpadLayoutEntity(1, KEYS);
        pinPad.setPinKeyboardMode(PinKeyboardModeEnum.FIXED);
        assertEquals("0123456789", new String(pinPad.setPinpadLayout(layout), StandardCharsets.US_ASCII));
        pinPad.setPinKeyboardMode(PinKeyboardModeEnum.RANDOM);
        boolean shuffled = false;
        // A random layout can come out in order by chance, so up to five tries are allowed; every
        // try must still be a permutation of the ten digits.
        for (int i = 0; i < 5 && !shuffled; i++) {
            byte[] digits = pinPad.setPinpadLayout(layout);
            shuffled = !"0123456789".equals(new String(digits, StandardCharsets.US_ASCII));
            Arrays.sort(digits);
            assertEquals("0123456789", new String(digits, StandardCharsets.US_ASCII));
        }
        assertTrue(shuffled);
        // Blind capability reads 0 until a blind layout is set, then 12.
        assertEquals(0, pinPad.getBlindPinPadCapability());
        assertEquals("0123456789", new String(pinPad.setBlindPinPadLayout(layout), StandardCharsets.US_ASCII));
        assertEquals(12, pinPad.getBlindPinPadCapability());

        // the clear key: everything typed before it, or the last key
        pinPad.inputOfflinePin(null, 10, mListener);
        // C in 12C3456 is the clear key: clear-all drops 12, leaving 3456 with length 4.
        assertArrayEquals(new Object[] {0, hex("243456FFFFFFFFFF")}, result());
        pinPad.setPinKeyboardClearMode(PinKeyboardClearModeEnum.CLEAR_LAST);
        pinPad.inputOfflinePin(null, 10, mListener);
        // Clear-last drops only the 2, leaving 13456, so the length nibble is 5.
        assertArrayEquals(new Object[] {0, hex("2513456FFFFFFFFF")}, result());
    }

    @Test
    public void textCardNumberAndManualEntryReachTheirListeners() throws Exception {
        PinPad pinPad = pinPad("text=HELLO\nmanual.pan=" + PAN + "\nmanual.expiry=2512\n", false);
        assertEquals(0, pinPad.inputText(10, mListener, InputModeEnum.TEXT));
        assertArrayEquals(new Object[] {0, "HELLO".getBytes(StandardCharsets.US_ASCII)}, result());
        assertEquals(0, pinPad.inputText(10, mListener, InputModeEnum.NUMBER));
        // HELLO holds letters, so number mode fails and returns no data.
        assertArrayEquals(new Object[] {PinPadImpl.RESULT_FAIL, null}, result());

        BlockingQueue<Object[]> cards = results();
        assertEquals(0, pinPad.inputCardNumber(10, (code, number) -> cards.add(new Object[] {code, number})));
        // Without sred settings in the sim file, the card number from manual.pan arrives in the
        // clear.
        assertArrayEquals(new Object[] {0, PAN}, next(cards));
        assertEquals(0, pinPad.setManualEntryTypeMode(P2PEManualEntryTypeEnum.EXPIRE_DATE));
        assertEquals(0, pinPad.manualInput(10, (code, info) -> cards.add(new Object[] {code, info})));
        Object[] r = next(cards);
        assertEquals(0, r[0]);
        assertEquals("2512", ((ManualInputInfoEntity) r[1]).getExpiredDate());
    }

    @Test
    public void p2peKeepsTheKeyedInCard() throws Exception {
        PinPad pinPad = pinPad("sred=on\nsred.whitelist=true\nsred.key=" + SRED_KEY + "\nmanual.pan=" + PAN
                + "\nmanual.cvv=123\npin=1234\n", false);
        P2PEConfiguration configuration = new P2PEConfiguration();
        configuration.setCvvMode(P2PECvvMode.PLAINTEXT_MODE);
        // CVV plaintext mode is set through the card reader's P2PE configuration, and the CVV
        // entry below depends on it.
        assertEquals(0, APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getCardReader()
                .setP2PEConfiguration(configuration));
        assertTrue(pinPad.isP2PEMode());
        assertTrue(pinPad.isP2PEAppInWhitelist());
        // The card-number layout returns one byte per digit key, ten in all.
        assertEquals(10, pinPad.setManualInputCardNoLayout(new PinpadLayoutEntity(0, KEYS)).length);

        BlockingQueue<Object[]> manual = results();
        assertEquals(0, pinPad.setManualEntryTypeMode(P2PEManualEntryTypeEnum.PAN));
        assertEquals(0, pinPad.manualInput(10, (code, info) -> manual.add(new Object[] {code, info})));
        Object[] r = next(manual);
        assertEquals(0, r[0]);
        ManualInputInfoEntity info = (ManualInputInfoEntity) r[1];
        // Only the first six and last four digits are shown; the full PAN is the hex-coded
        // ciphertext in getCardNo, which sred deciphers.
        assertEquals("476173******0119", info.getMaskCardNo());
        assertEquals(PAN, sred(hex(info.getCardNo())));
        assertEquals(0, pinPad.inputCardNumber(10, (code, number) -> manual.add(new Object[] {code, number})));
        // In P2PE mode, inputCardNumber also hands out only the masked number.
        assertArrayEquals(new Object[] {0, "476173******0119"}, next(manual));
        pinPad.setManualEntryTypeMode(P2PEManualEntryTypeEnum.CVV);
        pinPad.manualInput(10, (code, cvv) -> manual.add(new Object[] {code, cvv}));
        // The CVV comes back readable because the configuration above asks for plaintext.
        assertEquals("123", ((ManualInputInfoEntity) next(manual)[1]).getCvv());

        // the PIN block for the PAN the terminal keeps
        assertEquals(0, pinPad.inputOnlinePinP2PE(null, 10, 1, PinAlgorithmModeEnum.ISO9564FMT0, mListener));
        r = result();
        assertEquals("041234FFFFFFFFFF", hex(xor(decrypt(false, PIN_KEY, (byte[]) r[1]), hex("0000173900101011"))));

        // customer rules: byte 0x80 stands for the PAN
        P2PECustomizedEncryptionEntity entity = new P2PECustomizedEncryptionEntity();
        entity.setDataEncryptionRules(concat("PAN=".getBytes(StandardCharsets.US_ASCII), new byte[] {(byte) 0x80}));
        // The rule bytes are copied as they are except 0x80, which becomes the kept PAN, and the
        // whole is then enciphered under the SRED key.
        assertEquals("PAN=" + PAN, sred(pinPad.P2PEGetCustomizedCipherText(entity)));
    }

    /** Deciphers P2PE ciphertext: triple DES, CBC, zero IV, zero padding removed. */
    private static String sred(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        byte[] key = hex(SRED_KEY);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"),
                new IvParameterSpec(new byte[8]));
        // Removing every NUL strips the zero padding after the last data byte.
        return new String(cipher.doFinal(data), StandardCharsets.US_ASCII).replace("\0", "");
    }
}
