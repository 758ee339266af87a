/*
 * Checks ExternalReader against a PadPeer that stands in as "com.0" and replies through answer(),
 * which picks its replies by command byte. setUp creates the peer and gets the external PIN pad
 * from the engine before any reader call. tearDown closes the shared comm interface and the peer.
 * The test powers a card on, activates it, exchanges an APDU and powers it off, and checks both
 * the replies decoded and the exact frames sent.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import static com.dorvovan.external.PadPeer.ack;
import static com.dorvovan.external.PadPeer.bytes;
import static com.dorvovan.external.PadPeer.frame;
import static com.dorvovan.external.PadPeer.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorvovan.external.PadPeer;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The external contactless reader over the external PIN pad's link, against a scripted pad. */
@RunWith(RobolectricTestRunner.class)
public class ExternalReaderTest {

    private PadPeer peer;

    @Before
    public void setUp() throws Exception {
        peer = new PadPeer(PadPeer.PIN_PAD, ExternalReaderTest::answer).simAs("com.0");
        // Sets up the PIN pad link that ExternalReader uses.
        APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getExtPinPad();
    }

    @After
    public void tearDown() throws Exception {
        ExtPinPadImpl.mCommInterface.commClose();
        peer.close();
    }

    @Test
    public void cardIsPoweredOnActivatedExchangedAndPoweredOff() {
        ExternalReader reader = new ExternalReader();
        byte[] info = new byte[16];
        assertEquals(0, reader.powerOn(3000, info));
        // length, cid, card type, UID, SAK: the SAK is info[info[0]]
        assertArrayEquals(bytes(7, 1, 2, 0x11, 0x22, 0x33, 0x44, 8), Arrays.copyOf(info, 8));
        assertEquals(0, reader.active());
        byte[] rApdu = new byte[64];
        int[] rApduLen = new int[1];
        assertEquals(0, reader.exchangeApdu(bytes(0x00, 0xA4, 0x04, 0x00, 0x0E), rApdu, rApduLen, 3000));
        // The four bytes after the status in the 0x42 reply come back as the R-APDU.
        assertEquals(4, rApduLen[0]);
        assertArrayEquals(bytes(0x6F, 0x00, 0x90, 0x00), Arrays.copyOf(rApdu, 4));
        assertEquals(0, reader.powerOff());
        // The frames sent, in order: power on, activate, the APDU and power off.
        assertEquals(Arrays.asList("0101010112DB0240030336", hex(frame(0x12, 0xDB, 0x41)),
                "0101010112DB07420000A404000E03F0", hex(frame(0x12, 0xDB, 0x43))), peer.frames());
    }

    /** The scripted pad's contactless reader with one card in the field. */
    static byte[][] answer(byte[] f) {
        // Byte 7 of a received frame is the command.
        switch (f[7]) {
            case 0x40:
                // Power on gets an ack and a status frame, then a 0x46 frame whose data (cid 1,
                // type 2, a four-byte UID, SAK 8) powerOn copies into info after a length byte of
                // 7.
                return new byte[][]{bytes(ack(), frame(0x12, 0xDB, 0x40, 0)),
                        frame(0x12, 0xDB, 0x46, 0, 1, 2, 0x11, 0x22, 0x33, 0x44, 8)};
            case 0x41:
            case (byte) 0xB1:
                // 0x41 and 0xB1 get an ack and a status of 0.
                return new byte[][]{bytes(ack(), frame(0x12, 0xDB, f[7], 0))};
            case 0x42:
                // The APDU reply has no ack.
                return new byte[][]{frame(0x12, 0xDB, 0x42, 0, 0, 0x6F, 0x00, 0x90, 0x00)};
            default:
                // Any other command gets only a status frame of 0.
                return new byte[][]{frame(0x12, 0xDB, f[7], 0)};
        }
    }
}
