/*
 * Tests the Ultralight card handler against a simulated card. setUp writes a temporary sim file
 * describing the card, puts its path in the "ddi.sim" system property, and only then asks the
 * engine for the handler. The 64-byte page image holds the values 0..63, so page p is bytes 4p to
 * 4p+3. Each test compares the handler's results with slices of that array or with the sim file's
 * other entries.
 */
package com.dorvovan.oaf.apiv3.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UltralightCardHandlerTest {

    /**
     * The card's key in hex, written as ul.key. A wrong key is made by replacing every '4' digit
     * with '6'.
     */
    private static final String C_KEY = "49454D4B41455242214E4143554F5946";
    /**
     * Thirty-two bytes counting up from 01, written as ul.sig and expected back from readSIG.
     */
    private static final String SIG = "0102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F20";

    /**
     * Sixteen pages of four bytes each, where byte i has the value i, so any page's expected
     * contents can be computed.
     */
    private final byte[] pages = new byte[64];
    private UltralightCardHandler handler;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < pages.length; i++) {
            pages[i] = (byte) i;
        }
        // deleteOnExit removes the file when the JVM ends, not after each test.
        File sim = File.createTempFile("ddi", ".sim");
        sim.deleteOnExit();
        try (FileWriter writer = new FileWriter(sim)) {
            // ul.counters lists three counters with the middle one at 5. ul.tearing, ul.vctid and
            // ul.pack supply the values later expected from the tearing check, VCSL and EV1
            // password check.
            writer.write("ul.pages=" + ByteUtils.byteArray2HexString(pages) + "\nul.version=0004030101000B03\n"
                    + "ul.pwd=12345678\nul.pack=ABCD\nul.key=" + C_KEY + "\nul.counters=0,5,0\nul.tearing=1\n"
                    + "ul.sig=" + SIG + "\nul.vctid=05\n");
        }
        System.setProperty("ddi.sim", sim.getPath());
        handler = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getUltralightCardHandler();
    }

    @Test
    public void versionAndAuthentication() {
        assertArrayEquals(ByteUtils.hexString2ByteArray("0004030101000B03"), handler.getCardVersion());
        // The correct password returns the ul.pack bytes. A password differing only in its last
        // digit returns null.
        assertArrayEquals(ByteUtils.hexString2ByteArray("ABCD"), handler.authorityForUltralightEV1(ByteUtils.hexString2ByteArray("12345678")));
        assertNull(handler.authorityForUltralightEV1(ByteUtils.hexString2ByteArray("12345679")));
        // The C key check reports 0 on a match and -1 on a mismatch instead of returning data.
        assertEquals(0, handler.authorityForUltralightC(ByteUtils.hexString2ByteArray(C_KEY)));
        assertEquals(-1, handler.authorityForUltralightC(ByteUtils.hexString2ByteArray(C_KEY.replace('4', '6'))));
    }

    @Test
    public void readAndWritePages() {
        // read returns four pages at once: page 4 gives pages 4..7, which are bytes 16..31. Page
        // 16 is past the sixteen pages in the image, so the read gives null.
        assertArrayEquals(Arrays.copyOfRange(pages, 16, 32), handler.read((byte) 4));
        assertNull(handler.read((byte) 16));
        // Both ends of a fast read are included.
        assertArrayEquals(Arrays.copyOfRange(pages, 16, 20), handler.fastRead((byte) 4, (byte) 4));
        assertArrayEquals(Arrays.copyOfRange(pages, 16, 32), handler.fastRead((byte) 4, (byte) 7));
        // A start page after the end page gives null.
        assertNull(handler.fastRead((byte) 5, (byte) 4));

        byte[] data = {9, 8, 7, 6};
        assertEquals(0, handler.write((byte) 5, data));
        assertArrayEquals(data, handler.fastRead((byte) 5, (byte) 5));
        byte[] compatible = new byte[16];
        compatible[0] = 0x55;
        // If more than four bytes were written, this 0x66 would appear as page 7's first byte.
        compatible[4] = 0x66;
        assertEquals(0, handler.writeWithCompatibility((byte) 6, compatible));
        // Only the first 4 of the 16 bytes are written.
        assertArrayEquals(new byte[]{0x55, 0, 0, 0, pages[28], pages[29], pages[30], pages[31]}, handler.fastRead((byte) 6, (byte) 7));
        // Page 0 gives -1. A negative page (byte -1), empty data and null data each give -2.
        assertEquals(-1, handler.write((byte) 0, data));
        assertEquals(-2, handler.write((byte) -1, data));
        assertEquals(-2, handler.write((byte) 5, new byte[0]));
        assertEquals(-2, handler.writeWithCompatibility((byte) 5, null));
    }

    @Test
    public void countersSignatureAndCommands() {
        // Counter 1 is read as three bytes with the low byte first: 5 becomes {5,0,0}. After
        // adding 0x100 it is 0x105, that is {5,1,0}.
        assertArrayEquals(new byte[]{5, 0, 0}, handler.readCNT((byte) 1));
        assertEquals(0, handler.increaseCNT((byte) 1, 0x100));
        assertArrayEquals(new byte[]{5, 1, 0}, handler.readCNT((byte) 1));
        // Adding 0xFFFFFF to 0x105 would pass the 24-bit range, so the increase is refused with
        // -1. A negative amount gives -2.
        assertEquals(-1, handler.increaseCNT((byte) 1, 0xFFFFFF));
        assertEquals(-2, handler.increaseCNT((byte) 1, -1));
        // Only counters 0 to 2 exist, so counter 3 reads as null.
        assertNull(handler.readCNT((byte) 3));

        assertArrayEquals(ByteUtils.hexString2ByteArray(SIG), handler.readSIG());
        // The tearing flag was set in the sim file, and counters 1 and 0 answer with different
        // bytes. The expected values are taken from the handler as given.
        assertArrayEquals(new byte[]{0x00}, handler.checkTearingEvent((byte) 1));
        assertArrayEquals(new byte[]{(byte) 0xBD}, handler.checkTearingEvent((byte) 0));
        // The 05 is the ul.vctid value. A null second argument gives null.
        assertArrayEquals(new byte[]{0x05}, handler.commandVCSL(new byte[16], new byte[4]));
        assertNull(handler.commandVCSL(new byte[16], null));

        // Byte 0x30 with page 2 is the Ultralight READ command, so the raw exchange returns pages
        // 2..5, which are bytes 8..23. An unknown command byte gives null.
        assertArrayEquals(Arrays.copyOfRange(pages, 8, 24), handler.exchangeCmd(new byte[]{0x30, 2}));
        assertNull(handler.exchangeCmd(new byte[]{0x77}));
    }
}
