/*
 * Drives the engine's external PIN pad against PadPeer, a scripted pad attached as "com.0". The
 * peer records every request frame and answers it through the current `script`, which is answer()
 * unless a test replaces it. Tests check both the API's return values and the exact frames sent,
 * in hex. A frame starts with 01 01 01 01, then an id byte at index 4 and a command byte at index
 * 5, and ends with two trailing bytes. Listener results arrive on another thread, so tests wait on
 * futures with timeouts. tearDown closes the engine's comm interface before the peer so every test
 * opens its own link.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

import static com.dorvovan.external.PadPeer.ack;
import static com.dorvovan.external.PadPeer.bytes;
import static com.dorvovan.external.PadPeer.frame;
import static com.dorvovan.external.PadPeer.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.dorvovan.external.PadPeer;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The external PIN pad's jobs through the engine, against a scripted pad on "com.0". */
@RunWith(RobolectricTestRunner.class)
public class ExtPinPadTest {

    /**
     * The card number is checked both as ASCII inside the PIN frame and as something that must
     * never appear in the log.
     */
    private static final String PAN = "6225881234567890";
    /**
     * seq gives consecutive byte values: KEY is 00..0F, IV is 10..1F, PIN_BLOCK is A0..A7 and KSN
     * is F0..F9.
     */
    private static final byte[] KEY = seq(0x00, 16);
    private static final byte[] IV = seq(0x10, 16);
    private static final byte[] PIN_BLOCK = seq(0xA0, 8);
    private static final byte[] KSN = seq(0xF0, 10);

    private PadPeer peer;
    /**
     * The peer's callback reads this field each time a frame arrives. Reassigning it in a test
     * therefore changes the answers to all later requests.
     */
    private PadPeer.Script script = ExtPinPadTest::answer;
    private ExtPinPad pad;

    @Before
    public void setUp() throws Exception {
        peer = new PadPeer(PadPeer.PIN_PAD, f -> script.answer(f)).simAs("com.0");
        pad = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getExtPinPad();
    }

    @After
    public void tearDown() throws Exception {
        // mCommInterface is static, so closing it here stops an open link from carrying over into
        // the next test.
        ExtPinPadImpl.mCommInterface.commClose();
        peer.close();
    }

    @Test
    public void keysAreLoadedAndChecked() {
        assertEquals(0, pad.writeMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, KEY));
        assertEquals(0, pad.writeMasterKey(2, ExtPinPadKeyAlgTypeEnum.DES, ExtPinPadCipherModeEnum.ECB, 1, null,
                seq(0x40, 8)));
        assertEquals(0, pad.writeWorkKey(3, WorkKeyTypeEnum.PINKEY, ExtPinPadKeyAlgTypeEnum.DES,
                ExtPinPadCipherModeEnum.CBC, seq(0x10, 8), KEY));
        assertTrue(pad.isKeyExist(3, WorkKeyTypeEnum.PINKEY));
        // The work key of master slot 3 goes to work slot 13 (3×4+1), and the 0x9F existence check
        // asks for the same slot 13. The 0x93 master-key frame carries one more byte than 0x90,
        // for the cipher mode and parameters.
        assertFrames(hex(frame(0x12, 0xDD, 0x90, 1, 1, 16, KEY)),
                hex(frame(0x12, 0xDD, 0x93, 0, 1, 2, 0, 0, 8, 0, seq(0x40, 8))),
                hex(frame(0x12, 0xDD, 0x91, 1, 3, 13, 1, 16, 0, 8, seq(0x10, 8), KEY)),
                hex(frame(0x12, 0xDD, 0x9F, 0, 0, 0, 1, 8, 0, 0, 0, 1, bytes(0, 0, 0, 13))));
    }

    @Test
    public void errorStatusAndSilenceGiveTheirCodes() {
        // A reply with status byte 0x01 is turned into -1. A script that never answers gives -3.
        script = f -> new byte[][]{frame(0x12, 0xDD, 0x90, 0x01)};
        assertEquals(-1, pad.writeMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, KEY));
        script = f -> null;
        assertEquals(-3, pad.writeMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, KEY));
        // the offline PIN's first step waits a second, not 1000
        long start = System.currentTimeMillis();
        assertEquals(-3, pad.inputOfflinePin(4, 6, 5, (code, data) -> { }));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void dataIsEncryptedAndDecryptedWithMasterAndWorkKeys() {
        // The script answers with the bitwise inverse of the data. Five bytes are zero-padded to
        // eight, so 01..05 becomes FE..FA and the three padding zeros become FF.
        assertArrayEquals(bytes(0xFE, 0xFD, 0xFC, 0xFB, 0xFA, 0xFF, 0xFF, 0xFF), pad.calcByMasterKey(1,
                ExtPinPadKeyAlgTypeEnum.DES, ExtPinPadCipherModeEnum.ECB, null, bytes(1, 2, 3, 4, 5)));
        // Encrypt and decrypt both expect invert(KEY) because the script inverts whatever it gets.
        // This checks the frames, not the cryptography. Work slot 10 is the TDKEY of master slot
        // 2.
        assertArrayEquals(invert(KEY), pad.calcByWorkKey(2, WorkKeyTypeEnum.TDKEY, ExtPinPadKeyAlgTypeEnum.AES,
                ExtPinPadCipherModeEnum.CBC, IV, KEY, CalcModeEnum.ENCRYPT));
        assertArrayEquals(invert(KEY), pad.calcByWorkKey(2, WorkKeyTypeEnum.TDKEY, ExtPinPadKeyAlgTypeEnum.AES,
                ExtPinPadCipherModeEnum.CBC, IV, KEY, CalcModeEnum.DECRYPT));
        // The 0x95 decrypt frame carries one more byte before the length than the 0x94 encrypt
        // frame. answer() allows for that extra byte when it finds the data.
        assertFrames("0101010112DD0F920001000008000102030405000000" + "03AC",
                hex(frame(0x12, 0xDD, 0x94, 1, 10, 1, 0, 16, 16, IV, KEY)),
                hex(frame(0x12, 0xDD, 0x95, 1, 10, 0, 1, 0, 16, 16, IV, KEY)));
    }

    @Test
    public void macIsComputedWithTheMacKey() {
        assertArrayEquals(PIN_BLOCK, pad.calcMac(2, MacAlgorithmModeEnum.X919, ExtPinPadCipherModeEnum.ECB, null,
                seq(0x30, 20)));
        // MAC requests use id 0x15. The 20 data bytes go out zero-padded to 24, with 0, 24 as the
        // length. The script answers function 0x32 with a status byte followed by PIN_BLOCK, which
        // is why the MAC equals PIN_BLOCK.
        assertFrames(hex(frame(0x15, 0xDC, 1, 0x11, 0x10, 0x32, 8, 1, 0, 0, 24, 0, seq(0x30, 20), 0, 0, 0, 0)));
    }

    @Test
    public void onlinePinBlockReachesTheListener() throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        // inputPin returns 0 at once, and the PIN block reaches the listener later. get waits at
        // most five seconds, so a missing callback fails the test instead of hanging it.
        assertEquals(0, pad.inputPin(0, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0, 4, 6, PAN, 5,
                (code, block) -> result.complete(new Object[]{code, block})));
        assertArrayEquals(new Object[]{0, PIN_BLOCK}, result.get(5, TimeUnit.SECONDS));
        assertFrames("0101010112DD1AA5000001040605010110" + hex(PAN) + "0320");
    }

    @Test
    public void workKeysOfMasterSlotsPastTheOneByteSlotsAreRefused() {
        // master slot 64's PIN key would be work slot 257, sent as slot 1 (master slot 0's PIN key)
        assertEquals(-2, pad.writeWorkKey(64, WorkKeyTypeEnum.PINKEY, ExtPinPadKeyAlgTypeEnum.DES,
                ExtPinPadCipherModeEnum.ECB, null, KEY));
        assertNull(pad.calcByWorkKey(64, WorkKeyTypeEnum.TDKEY, ExtPinPadKeyAlgTypeEnum.DES,
                ExtPinPadCipherModeEnum.ECB, null, KEY, CalcModeEnum.ENCRYPT));
        // No frame reaches the peer: the slot is refused before anything is sent.
        assertTrue(peer.frames().isEmpty());
    }

    @Test
    public void cardNumberStaysOutOfTheLog() throws Exception {
        // Debug messages under this tag must be captured for the check to cover them. The
        // non-empty assertion below keeps the loop from passing on an empty log.
        ShadowLog.setLoggable("Dorvovan", Log.DEBUG);
        CompletableFuture<Integer> online = new CompletableFuture<>();
        pad.inputPin(0, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0, 4, 6, PAN, 5,
                (code, block) -> online.complete(code));
        assertEquals(0, (int) online.get(5, TimeUnit.SECONDS));
        CompletableFuture<Integer> dukpt = new CompletableFuture<>();
        pad.dukptInputPin(3, DukptAlgorithmModeEnum.DES, DukptAESGenerateKeyTypeEnum.TDEA2,
                PinAlgorithmModeEnum.ISO9564FMT0, PAN, 4, 6, 5, (code, block) -> dukpt.complete(code));
        assertEquals(0, (int) dukpt.get(10, TimeUnit.SECONDS));
        assertFalse(ShadowLog.getLogsForTag("Dorvovan").isEmpty());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Dorvovan")) {
            assertFalse(item.msg, item.msg.contains(PAN));
        }
    }

    @Test
    public void promptedDukptPinEntryReportsASilentPad() throws Exception {
        // Every request gets only an acknowledgement, so the pad never delivers a PIN. The call
        // still returns 0, and the listener later receives -3 after the one-second timeout.
        script = f -> new byte[][]{ack()};
        CompletableFuture<Integer> result = new CompletableFuture<>();
        assertEquals(0, pad.dukptInputPin(3, 0, 1, 0, PAN, 4, 6, 1, LcdAlignEnum.LEFT, 1, bytes("PIN"),
                (code, block) -> result.complete(code)));
        assertEquals(-3, (int) result.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void backToMainScreenCancelsPinEntry() throws Exception {
        // With only acknowledgements coming back, PIN entry keeps waiting until it is cancelled.
        script = f -> new byte[][]{ack()};
        CompletableFuture<Integer> result = new CompletableFuture<>();
        pad.inputPin(0, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0, 4, 6, PAN, 30,
                (code, block) -> result.complete(code));
        // Waits until the PIN request has gone out, so the cancel arrives while entry is pending.
        waitForFrames(1);
        pad.backToMainScreen();
        // The pending listener receives -6. The cancel is sent as a second frame with id 0x13,
        // which answer() leaves unanswered.
        assertEquals(-6, (int) result.get(5, TimeUnit.SECONDS));
        waitForFrames(2);
        assertEquals("01010101138CA0", peer.frames().get(1));
    }

    @Test
    public void offlinePinCipherReachesTheListener() throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        assertEquals(0, pad.inputOfflinePin(4, 6, 5, (code, data) -> result.complete(new Object[]{code, data})));
        assertArrayEquals(new Object[]{0, PIN_BLOCK}, result.get(5, TimeUnit.SECONDS));
        // Offline PIN takes two requests: command 0x8B, answered with an acknowledgement only,
        // then 0xE9, whose reply carries the 8-byte cipher.
        assertTrue(peer.frames().get(0).startsWith("01010101128B08"));
        assertEquals("0101010112E902065503" + "5C", peer.frames().get(1));
    }

    @Test
    public void serialNumberAndVersionsAreRead() {
        // The serial number comes from the 0xDB sub-command 4 reply. The versions come from the
        // 0x15 function 0x18 reply, which supplies no core version.
        assertEquals("SN012345678", pad.extPinPadGetSn());
        ExtPinPadInfoEntity info = pad.getExtPinPadInfo();
        assertEquals("1.0", info.getBootVersion());
        assertEquals("", info.getCoreVersion());
        assertEquals("2.1", info.getAppVersion());
        assertEquals("H1", info.getHardwareVersion());
        assertFrames(hex(frame(0x12, 0xDB, 4)), hex(frame(0x15, 0xDC, 1, 0x10, 0x10, 0x18, 0)));
    }

    @Test
    public void textIsShownAndTheScreenCleared() {
        assertEquals(0, pad.lcdShowText(1, 0, true, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.CENTER,
                bytes("HELLO")));
        pad.lcdClean();
        // The text frame carries "HELLO" in ASCII. lcdClean sends sub-command B0 with FF.
        assertFrames("0101010112DB0BA00000080148454C4C4F000319", hex(frame(0x12, 0xDB, 0xB0, 0xFF)));
    }

    @Test
    public void imagesAreLoadedInPacketsAndShown() {
        // The 2040 image bytes go out in two 0xB5 packets. seq wraps every 256 values.
        assertEquals(0, pad.loadDotMatrixImage(1, 0, 0, 128, 64, DotMatrixImgNameEnum.LOGO, seq(0, 2040)));
        assertEquals(0, pad.showDotMatrixImage(0, 0, 128, 64, DotMatrixImgNameEnum.LOGO));
        assertEquals(0, pad.lcdShowImage(0, 0, 128, 64, "logo"));
        List<String> frames = peer.frames();
        assertEquals(4, frames.size());
        // length, B5, mode, x y w h, packet count and number, then the name in the first packet
        assertEquals("0428B501", frames.get(0).substring(12, 20));
        // "0201" means packet 1 of 2. The name, followed by sixteen zero bytes, appears only in
        // this first packet. The second packet carries "0202".
        assertEquals("0201" + hex("logo", new byte[16]), frames.get(0).substring(52, 96));
        assertEquals("040C", frames.get(1).substring(12, 16));
        assertEquals("0202", frames.get(1).substring(52, 56));
        assertTrue(frames.get(2).startsWith("0101010112DB25B7"));
        // lcdShowImage sends the coordinates, the size and the name ending in a zero byte, under
        // sub-command A1.
        assertEquals(hex(frame(0x12, 0xDB, 0xA1, bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 128),
                bytes(0, 0, 0, 64), "logo", 0)), frames.get(3));
    }

    @Test
    public void ledsSoundAndModeAreSet() {
        assertEquals(0, pad.setLedLight(true, false, true, false));
        pad.beep(true);
        assertEquals(0, pad.setBeepVolume(5));
        assertEquals(0, pad.extPinPadChangeMode(true));
        // The four LED flags go out as 1, 0, 1, 0. The beep and the volume use id 0x15 functions
        // 0x12 and 0x13.
        assertFrames(hex(frame(0x12, 0xDB, 0x69, 1, 0, 1, 0)),
                hex(frame(0x15, 0xDC, 1, 0x10, 0x10, 0x12, 1, 1, 0x21)),
                hex(frame(0x15, 0xDC, 1, 0x10, 0x10, 0x13, 5)),
                hex(frame(0x12, 0xDB, 0xB1, 3)));
    }

    @Test
    public void amountTextAndKeysAreEntered() throws Exception {
        // The reply's six BCD bytes 00 00 00 00 12 34 become the twelve digits "000000001234".
        assertEquals("000000001234", pad.inputAmount(1, 2, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.RIGHT, 5));
        CompletableFuture<String> text = new CompletableFuture<>();
        assertEquals(0, pad.inputText(1, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.LEFT, 5,
                (code, value) -> text.complete(code + value)));
        // The script answers "HELLO " with a trailing space, and the listener gets code 0 and
        // "HELLO", so the space is dropped.
        assertEquals("0HELLO", text.get(10, TimeUnit.SECONDS));
        // The script echoes the first key byte after the count 2, so 0x31 comes back.
        assertEquals(0x31, pad.extPinPadKeyEcho(bytes(0x31, 0x32), 5));
        assertFrames("0101010112DB10B20002000000000000999999999999100" + "35B",
                hex(frame(0x12, 0xDB, 0xB8, 0, 4)), hex(frame(0x12, 0xDB, 0xB3, 2, 0x31, 0x32)));
    }

    @Test
    public void dukptKeyIsInjectedAndItsKsnReadAndIncreased() {
        // The injection frame carries slot 13 as 3, and the KSN is then read and increased at slot
        // 3. Key and KSN each go out after a length byte: 16, then 10.
        assertEquals(0, pad.dukptInjectKey(13, DukptAlgorithmModeEnum.DES, DukptAESGenerateKeyTypeEnum.TDEA2,
                DukptKeyTypeEnum.IPEK, KEY, KSN));
        assertArrayEquals(KSN, pad.dukptGetKsn(3, DukptAlgorithmModeEnum.DES));
        assertEquals(0, pad.dukptIncreaseKsn(3, DukptAlgorithmModeEnum.DES));
        assertFrames(hex(frame(0x12, 0xDD, 0xA7, 0, 0, 0, 1, 1, 3, 16, KEY, 10, KSN)),
                "0101010112DD05A800000003" + "03A3", hex(frame(0x12, 0xDD, 0xA9, 0, 0, 0, 3, 1)));
    }

    @Test
    public void dukptPinMacAndEncryption() throws Exception {
        CompletableFuture<Object[]> pin = new CompletableFuture<>();
        assertEquals(0, pad.dukptInputPin(3, DukptAlgorithmModeEnum.DES, DukptAESGenerateKeyTypeEnum.TDEA2,
                PinAlgorithmModeEnum.ISO9564FMT0, PAN, 4, 6, 5, (code, block) -> pin.complete(new Object[]{code, block})));
        assertArrayEquals(new Object[]{0, PIN_BLOCK}, pin.get(10, TimeUnit.SECONDS));
        assertArrayEquals(PIN_BLOCK, pad.dukptCalcMac(3, DukptAlgorithmModeEnum.DES,
                DukptAESGenerateKeyTypeEnum.TDEA2, MacAlgorithmModeEnum.CBC, seq(0x30, 8)));
        assertArrayEquals(invert(seq(0x30, 8)), pad.dukptEncrypt(3, DukptAlgorithmModeEnum.DES,
                ExtPinPadCipherModeEnum.ECB, null, seq(0x30, 8)));
        List<String> frames = peer.frames();
        assertTrue(frames.get(0).startsWith(hex(1, 1, 1, 1, 0x12, 0xDD, 0x1D, 0xAA, 0, 0, 0, 0, 1, 0, 3, 0, 16)));
        // The DUKPT MAC uses id 0x15 function 0x31. The script answers with two status bytes
        // before PIN_BLOCK.
        assertEquals(hex(frame(0x15, 0xDC, 1, 0x11, 0x10, 0x31, 0, 0, 0, 0, 3, 4, 0, 0, 8, seq(0x30, 8))),
                frames.get(1));
        assertTrue(frames.get(2).startsWith(hex(1, 1, 1, 1, 0x12, 0xDD, 0x1A, 0xAC, 0, 0, 0, 3, 0, 0, 8)));
    }

    /** The scripted pad: answers each request as a pad that accepts it. */
    private static byte[][] answer(byte[] f) {
        // Frame bytes 4 and 5 hold the id and the command, and they pick the reply.
        int id = f[4] & 0xff;
        int cmd = f[5] & 0xff;
        // Cancel frames get no reply.
        if (id == 0x13) {
            return null;
        }
        // Frames with id 0x15 carry one more header byte, so their sub-command is at index 8
        // instead of 7.
        int off = id == 0x15 ? 8 : 7;
        int sub = f[off] & 0xff;
        // Image packets are answered with a B5 status of 0.
        if (id == 0x15 && cmd == 0xDB) {
            return one(frame(0x12, 0xDB, 0xB5, 0));
        }
        if (id == 0x15) {
            // In 0x15 frames the function byte sits three bytes past the sub-command, and the
            // reply repeats it and the byte at off+1.
            int fn = f[off + 3] & 0xff;
            if (fn == 0x18) {
                return one(ack(), frame(0x15, 0xDC, 1, 0x10, 0x10, 0x18, 0, 3, "1.0", 1, 0, 3, 3, "2.1", 6, 2, "H1"));
            }
            byte[] result = fn == 0x32 ? bytes(0, PIN_BLOCK) : fn == 0x31 ? bytes(0, 0, PIN_BLOCK) : bytes(0);
            return one(ack(), frame(0x15, 0xDC, 1, f[off + 1], 0x10, fn, result));
        }
        if (cmd == 0x8B) {
            return one(ack());
        }
        if (cmd == 0xE9) {
            return one(ack(), frame(0x12, 0xE9, 1, PIN_BLOCK));
        }
        if (cmd == 0xDD) {
            switch (sub) {
                case 0x92:
                case 0x93:
                case 0x94:
                case 0x95:
                    // The data length is two bytes, high byte first, and the data is the last
                    // `len` bytes before the two trailing bytes. In the 0x94 test frame the length
                    // bytes 00 10 give 16, which selects KEY.
                    int at = sub == 0x93 || sub == 0x95 ? off + 5 : off + 4;
                    int len = (f[at] & 0xff) << 8 | (f[at + 1] & 0xff);
                    byte[] data = java.util.Arrays.copyOfRange(f, f.length - 2 - len, f.length - 2);
                    return one(frame(0x12, 0xDD, sub, 0, invert(data)));
                case 0xA5:
                case 0xAA:
                    // The PIN block goes out after an acknowledgement and a length byte of 8,
                    // which is how the engine locates it.
                    return one(ack(), frame(0x12, 0xDD, sub, 0, 8, PIN_BLOCK));
                case 0xA8:
                    return one(frame(0x12, 0xDD, sub, 0, 10, KSN));
                case 0xAC:
                    return one(frame(0x12, 0xDD, sub, 0, 0, 8, invert(seq(0x30, 8))));
                default:
                    return one(frame(0x12, 0xDD, sub, 0));
            }
        }
        switch (sub) {
            case 0x04:
                return one(ack(), frame(0x12, 0xDB, 4, 0, "SN012345678"));
            case 0xA0:
            case 0xA1:
            case 0xB0:
            case 0xB1:
                return one(ack(), frame(0x12, 0xDB, sub, 0));
            case 0xB2:
                // Six bytes that the engine turns into the amount 1234.
                return one(frame(0x12, 0xDB, 0, 0, 0, 0, 0x12, 0x34));
            case 0xB8:
                return one(frame(0x12, 0xDB, 0, "HELLO "));
            case 0xB3:
                // Echoes the first key byte from the request.
                return one(frame(0x12, 0xDB, f[off + 2]));
            default:
                return one(frame(0x12, 0xDB, sub, 0));
        }
    }

    private static byte[][] one(Object... parts) {
        // bytes packs all the parts into a single reply array, so an acknowledgement and its
        // response reach the engine together.
        return new byte[][]{bytes(parts)};
    }

    private static byte[] seq(int first, int count) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            // The byte cast wraps values past 0xFF, so long sequences repeat every 256 bytes.
            data[i] = (byte) (first + i);
        }
        return data;
    }

    private static byte[] invert(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Bitwise NOT. Applying it twice gives the input back, which makes it reversible
            // without a key.
            out[i] = (byte) ~data[i];
        }
        return out;
    }

    private void assertFrames(String... expected) {
        // Compares the whole list of frames seen, in order, so any extra or missing request fails
        // the test.
        assertEquals(java.util.Arrays.asList(expected), peer.frames());
    }

    private void waitForFrames(int count) throws InterruptedException {
        // Polls for up to two seconds (100 × 20 ms) and returns without failing. Later assertions
        // catch any frame that did not arrive.
        for (int i = 0; i < 100 && peer.frames().size() < count; i++) {
            Thread.sleep(20);
        }
    }
}
