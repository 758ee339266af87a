/*
 * Tests the card emulation handler in two parts. The first builds NDEF tag images for each tag
 * type and parses them back into messages. The second emulates a tag against a simulated reader
 * whose commands come from the ddi.sim key nfc.reader and whose exchanges are logged under the tag
 * Ddi. Listener results are collected as code-and-message strings such as -3 timeout. setUp writes
 * an empty sim file, so a reader is present only when a test writes its commands before opening.
 */
package com.dorvovan.oaf.apiv3.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.card.ndef.CardEmulationHandler;
import com.dorvovan.oaf.apiv3.card.ndef.CardEmulationImpl;
import com.dorvovan.oaf.apiv3.card.ndef.NdefAarRtd;
import com.dorvovan.oaf.apiv3.card.ndef.NdefCustomRecord;
import com.dorvovan.oaf.apiv3.card.ndef.NdefTextRtd;
import com.dorvovan.oaf.apiv3.card.ndef.NdefUriRtd;
import com.dorvovan.oaf.apiv3.card.ndef.NdefUserMessageRecord;
import com.dorvovan.oaf.apiv3.card.ndef.NfcTagTypeEnum;
import com.dorvovan.oaf.apiv3.card.ndef.OnCardEmulationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CardEmulationTest {

    private CardEmulationHandler handler;
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Joins code and message with a space, so a timeout is stored as "-3 timeout".
     */
    private final OnCardEmulationListener listener = (code, msg) -> results.add(code + " " + msg);

    @Before
    public void setUp() throws IOException {
        handler = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getCardEmulationHandler();
        // An empty file leaves no reader in the field.
        reader("");
    }

    /** The reader in the field sends these commands. */
    private static void reader(String commands) throws IOException {
        File sim = File.createTempFile("ddi", ".sim");
        sim.deleteOnExit();
        try (FileWriter writer = new FileWriter(sim)) {
            // Each call writes a new temp file and points ddi.sim at it, replacing the earlier
            // reader.
            writer.write(commands.isEmpty() ? "" : "nfc.reader=" + commands + "\n");
        }
        System.setProperty("ddi.sim", sim.getPath());
    }

    /** The NDEF message in a type 2 or type 4 tag image. */
    private static NdefMessage parse(NfcTagTypeEnum type, byte[] image) throws Exception {
        // In a type 2 image, byte 12 is E1 and byte 14 gives the data area size in 8-byte units
        // after the 16 header bytes. The data area starts at byte 16 with an 03 TLV, whose length
        // sits at byte 17 and whose message starts at byte 18, and an FE follows the message. For
        // example, a 64-byte image needs 6 at byte 14.
        if (type == NfcTagTypeEnum.T2T) {
            assertEquals((byte) 0xE1, image[12]);
            assertEquals(0x03, image[16]);
            int length = image[17] & 0xFF;
            assertEquals((byte) 0xFE, image[18 + length]);
            assertEquals(image.length - 16, (image[14] & 0xFF) * 8);
            return new NdefMessage(Arrays.copyOfRange(image, 18, 18 + length));
        }
        // A type 4 image starts with the 15-byte capability container (length 000F, version 20),
        // followed by a two-byte message length at bytes 15–16 and then the message. A 20-byte
        // message therefore gives a 37-byte image.
        assertArrayEquals(new byte[]{0x00, 0x0F, 0x20}, Arrays.copyOf(image, 3));
        int length = (image[15] & 0xFF) << 8 | image[16] & 0xFF;
        assertEquals(image.length, 17 + length);
        return new NdefMessage(Arrays.copyOfRange(image, 17, 17 + length));
    }

    private List<String> readerLog() {
        return ShadowLog.getLogsForTag("Ddi").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private void awaitLog(String line) throws InterruptedException {
        // Polls for up to 100 × 50 ms = 5 s. On failure, the assertion message shows the whole
        // log.
        for (int i = 0; i < 100 && !readerLog().contains(line); i++) {
            Thread.sleep(50);
        }
        assertTrue(readerLog() + " lacks " + line, readerLog().contains(line));
    }

    @Test
    public void imagesParseBackAsTheMessage() throws Exception {
        NdefRecord text = NdefRecord.createTextRecord("en", "Hello");
        NdefRecord uri = NdefRecord.createUri("https://example.com/pay");
        NdefRecord aar = NdefRecord.createApplicationRecord("com.example.wallet");
        NdefRecord custom = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/x-vend".getBytes(StandardCharsets.US_ASCII),
                new byte[]{1}, new byte[]{7, 8, 9});
        for (NfcTagTypeEnum type : NfcTagTypeEnum.values()) {
            assertEquals(new NdefMessage(text), parse(type, handler.getNfcDataWithText(type, "en", "Hello")));
            assertEquals(new NdefMessage(uri), parse(type, handler.getNfcDataWithUri(type, 0x04, "example.com/pay")));
            assertNull(handler.getNfcDataWithUri(type, 0x25, "example.com"));
            assertNull(handler.getNfcDataWithUri(type, -1, "example.com"));

            // Only the first record, the amount as text, and the last record, the AAR, are
            // checked. An empty amount gives no image.
            NdefRecord[] amount = parse(type, handler.getNfcDataWithAmt(type, "12.50", "en",
                    "com.example.wallet.PayActivity", "order=7", "com.example.wallet")).getRecords();
            assertEquals(NdefRecord.createTextRecord("en", "12.50"), amount[0]);
            assertEquals(aar, amount[amount.length - 1]);
            assertNull(handler.getNfcDataWithAmt(type, "", "en", "com.example.wallet.PayActivity", null, "com.example.wallet"));

            NdefUserMessageRecord message = new NdefUserMessageRecord();
            message.setTextArray(new NdefTextRtd[]{new NdefTextRtd(0, "en", "Hello")});
            message.setUriArray(new NdefUriRtd[]{new NdefUriRtd(0x04, "example.com/pay")});
            message.setAarArray(new NdefAarRtd[]{new NdefAarRtd("com.example.wallet")});
            message.setCustomArray(new NdefCustomRecord[]{new NdefCustomRecord(NdefRecord.TNF_MIME_MEDIA,
                    "text/x-vend".getBytes(StandardCharsets.US_ASCII), new byte[]{1}, new byte[]{7, 8, 9})});
            // The custom record is expected before the AAR, although the arrays were set with the
            // AAR first.
            assertEquals(new NdefMessage(text, uri, custom, aar), parse(type, handler.getNfcDataWithUserMessage(type, message)));
        }
    }

    @Test(timeout = 20000)
    public void performanceModeAnswersReadsFromTheImage() throws Exception {
        byte[] image = handler.getNfcDataWithText(NfcTagTypeEnum.T2T, "en", "Hello");
        // 30 is the Type 2 READ command. Block n is answered with the 16 image bytes from offset
        // 4n, so 3001 gets bytes 4–19 and 3004 gets bytes 16–31.
        reader("3001,3004,5000");
        assertEquals(0, handler.setUid(NfcTagTypeEnum.T2T, new byte[]{0x11, 0x22, 0x33, 0x44}));
        ((CardEmulationImpl) handler).setDataHandleMode(false);
        assertEquals(0, handler.openNfc(NfcTagTypeEnum.T2T, image, 30, listener));
        awaitLog("reader 3004 -> " + ByteUtils.byteArray2HexString(Arrays.copyOfRange(image, 16, 32)));
        assertTrue(readerLog().contains("reader 3001 -> " + ByteUtils.byteArray2HexString(Arrays.copyOfRange(image, 4, 20))));
        assertTrue(readerLog().contains("emulating tag, UID 11223344 SENS_RES 0400 SEL_RES 00"));
        handler.closeNfc();
        // Closing delivers no listener result.
        assertTrue(results.isEmpty());
    }

    @Test(timeout = 20000)
    public void performanceModeTimesOutWhileAReaderStaysIdle() throws Exception {
        byte[] image = handler.getNfcDataWithText(NfcTagTypeEnum.T2T, "en", "Hello");
        // After one read the reader stays idle, so the 1-unit timeout given to openNfc runs out.
        reader("3004,idle");
        ((CardEmulationImpl) handler).setDataHandleMode(false);
        assertEquals(0, handler.openNfc(NfcTagTypeEnum.T2T, image, 1, listener));
        awaitLog("reader 3004 -> " + ByteUtils.byteArray2HexString(Arrays.copyOfRange(image, 16, 32)));
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("-3 timeout"), results);
        handler.closeNfc();
    }

    @Test(timeout = 20000)
    public void fastModeServesTheImageUntilTimeout() throws Exception {
        byte[] image = handler.getNfcDataWithUri(NfcTagTypeEnum.T2T, 0x04, "example.com");
        reader("3003");
        ((CardEmulationImpl) handler).setDataHandleMode(true);
        assertEquals(0, handler.openNfc(NfcTagTypeEnum.T2T, image, 1, listener));
        // 3003 reads block 3, the image bytes 12–27.
        awaitLog("reader 3003 -> " + ByteUtils.byteArray2HexString(Arrays.copyOfRange(image, 12, 28)));
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("-3 timeout"), results);
    }

    @Test(timeout = 20000)
    public void closeEndsTheEmulation() throws Exception {
        // No reader is configured here, so only the emulation start is logged. For type 4 the log
        // shows SEL_RES 20, against 00 for type 2.
        byte[] image = handler.getNfcDataWithText(NfcTagTypeEnum.T4T, "en", "Hello");
        assertEquals(0, handler.setUid(NfcTagTypeEnum.T4T, new byte[]{0x55, 0x66, 0x77, 0x08}));
        ((CardEmulationImpl) handler).setDataHandleMode(true);
        assertEquals(0, handler.openNfc(NfcTagTypeEnum.T4T, image, 30, listener));
        awaitLog("emulating tag, UID 55667708 SENS_RES 0400 SEL_RES 20");
        handler.closeNfc();
        // a reader that comes afterwards gets no answer
        reader("3002");
        Thread.sleep(500);
        assertTrue(readerLog().stream().noneMatch(line -> line.startsWith("reader 3002")));
        assertTrue(results.isEmpty());
    }

    @Test
    public void badArgumentsAreRejected() {
        byte[] image = new byte[64];
        // A timeout of 0, a null image, a null listener or a null type each give -2. A 3-byte UID
        // or a null type in setUid also give -2.
        assertEquals(-2, handler.openNfc(NfcTagTypeEnum.T2T, image, 0, listener));
        assertEquals(-2, handler.openNfc(NfcTagTypeEnum.T2T, null, 5, listener));
        assertEquals(-2, handler.openNfc(NfcTagTypeEnum.T2T, image, 5, null));
        assertEquals(-2, handler.openNfc(null, image, 5, listener));
        assertEquals(-2, handler.setUid(NfcTagTypeEnum.T2T, new byte[]{1, 2, 3}));
        assertEquals(-2, handler.setUid(null, new byte[4]));
    }
}
