/*
 * Tests the signature pad device against a PadPeer that uses SIGN_PAD framing, reached over the
 * serial link (sim key com.0) or over USB CDC (sim key usb.294A.3101). Each test starts a scripted
 * peer, selects it through ddi.sim, opens the device and starts a signature. It then checks the
 * callback, the frames the peer recorded, and what cancel or close leaves behind. tearDown closes
 * both the device and the peer after every test.
 */
package com.dorvovan.external.device;

import static com.dorvovan.external.PadPeer.bytes;
import static com.dorvovan.external.PadPeer.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovan.external.PadPeer;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The signature pad over the serial link and over USB CDC, against a scripted pad. */
@RunWith(RobolectricTestRunner.class)
public class ElecSignDeviceTest {

    private PadPeer peer;
    /**
     * getInstance hands back one shared device, so state carries from test to test unless tearDown
     * closes it.
     */
    private final ElecSignDevice device = ElecSignDevice.getInstance();

    @After
    public void tearDown() throws Exception {
        device.close();
        peer.close();
    }

    @Test
    public void signatureIsCapturedOverTheSerialLink() throws Exception {
        // The script answers the start command D0 with E0 01 and the request A2 with B2 and the
        // signature, so this run completes.
        peer = new PadPeer(PadPeer.SIGN_PAD, f -> answer(f, true)).simAs("com.0");
        // The ext pin pad is fetched through the engine before the static
        // ExtPinPadImpl.mCommInterface is read and handed to open.
        APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getExtPinPad();
        assertEquals(0, device.open(ExtPinPadImpl.mCommInterface));
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        assertEquals(0, device.signature("SIGN01", 3000, (ret, data) -> result.complete(new Object[]{ret, data})));
        // The B2 answer carries three zero bytes before SIGDATA, but the callback is expected to
        // deliver only the SIGDATA bytes, with result 0.
        assertArrayEquals(new Object[]{0, bytes("SIGDATA")}, result.get(5, TimeUnit.SECONDS));
        // Worked check: length 0003 is one data byte plus 2, and the LRC is 00^03^D0^01^03 = D1.
        assertEquals("020003D00103D1", peer.frames().get(0));
        // Length 0008 is the six ASCII bytes of SIGN01 plus 2.
        assertEquals("020008A2" + hex("SIGN01") + "03BB", peer.frames().get(1));
        device.close();
        assertTrue(device.isDeviceClosed());
    }

    /**
     * f[3] is the command byte in a SIGN_PAD frame. Only D0 gets an answer, E0 01 split into two
     * chunks that the peer sends 300 ms apart, and A2 gets none, so the signature stays pending.
     */
    @Test
    public void signatureOverUsbCdcIsCancelled() throws Exception {
        // the pad's first answer comes in two pieces, with empty reads between them
        peer = new PadPeer(PadPeer.SIGN_PAD, f -> f[3] == (byte) 0xD0
                ? new byte[][]{bytes(2, 0, 3, 0xE0, 1), bytes(3, 0xE1)} : null).simAs("usb.294A.3101");
        // Over USB the device is opened with the application context instead of a comm interface.
        assertEquals(0, device.open(RuntimeEnvironment.getApplication()));
        CompletableFuture<Integer> result = new CompletableFuture<>();
        assertEquals(0, device.signature("SIGN01", 1000, (ret, data) -> result.complete(ret)));
        // Polls for up to 100 × 20 ms = 2 s until the start frame and the signature request have
        // both arrived.
        for (int i = 0; i < 100 && peer.frames().size() < 2; i++) {
            Thread.sleep(20);
        }
        device.cancel();
        Thread.sleep(1500);
        // Even after the wait, the callback has not fired once cancel ran.
        assertFalse(result.isDone());
        // No frame reached the peer after the two sent before cancel.
        assertEquals(2, peer.frames().size());
    }

    @Test
    public void closeReleasesASignatureStillWaiting() throws Exception {
        // With sign false the pad never answers A2, so the worker is still waiting when close
        // runs.
        peer = new PadPeer(PadPeer.SIGN_PAD, f -> answer(f, false)).simAs("com.0");
        APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getExtPinPad();
        assertEquals(0, device.open(ExtPinPadImpl.mCommInterface));
        assertEquals(0, device.signature("SIGN01", 5000, (ret, data) -> { }));
        // Reads the private mThread field by name, so renaming that field breaks this test.
        Field field = ElecSignDevice.class.getDeclaredField("mThread");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(device);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Collects uncaught exceptions, so a crash in the worker during close fails the assertion
        // below instead of going unseen.
        worker.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        for (int i = 0; i < 100 && peer.frames().size() < 2; i++) {
            Thread.sleep(20);
        }
        device.close();
        worker.join(2000);
        assertFalse(worker.isAlive());
        assertEquals(Collections.emptyList(), crashes);
    }

    /** The scripted signature pad: starts, signs and finishes. */
    static byte[][] answer(byte[] f, boolean sign) {
        // f[3] is the command byte: D0 gets E0 01, A2 gets B2 with three zero bytes and SIGDATA
        // only when sign is true, and any other command gets a bare B3.
        switch (f[3]) {
            case (byte) 0xD0:
                return new byte[][]{signFrame(0xE0, 1)};
            case (byte) 0xA2:
                return sign ? new byte[][]{signFrame(0xB2, 0, 0, 0, "SIGDATA")} : null;
            default:
                return new byte[][]{signFrame(0xB3)};
        }
    }

    /** 02 len(2) cmd data 03 lrc. */
    static byte[] signFrame(int cmd, Object... parts) {
        byte[] data = bytes(parts);
        // The two length bytes are data length plus 2, high then low, since bytes keeps only the
        // low eight bits of each integer. The trailing 0 holds the place of the LRC.
        byte[] frame = bytes(2, (data.length + 2) >> 8, data.length + 2, cmd, data, 3, 0);
        // XORs every byte after the leading 02 up to and including the 03 into the last byte.
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }
}
