/*
 * Plays the key loading device on a loopback server socket; the engine's PinPad connects to it
 * through the address written into the sim file. A single-thread executor runs the peer side while
 * the test thread blocks in loadKeyByCom. The peer reads the pinpad's opening bytes, sends key
 * frames and records the status byte sent back for each, and the test then checks what the peer
 * saw and what the pinpad stored. The cancel test checks that cancelLoadKey, called from the peer
 * thread, makes a running load return quickly.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.concat;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.encrypt;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.kcv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Key load over the COM link through the engine's PinPad, the test being the key loading device. */
@RunWith(RobolectricTestRunner.class)
public class PinPadLoadKeyTest {

    private static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] PIN_KEY = hex("C1C1C1C1C2C2C2C2C3C3C3C3C4C4C4C4");
    private static final byte[] NONCE = {0x12, 0x34, 0x56, 0x78};

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Created in the constructor, which JUnit runs for each test, so each test has its own server
     * on a free loopback port (port 0), with a backlog of 1 and a 10 s accept timeout.
     */
    private final ServerSocket mServer;
    private final ExecutorService mPeer = Executors.newSingleThreadExecutor();

    public PinPadLoadKeyTest() throws Exception {
        mServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        mServer.setSoTimeout(10000);
    }

    @After
    public void tearDown() throws Exception {
        // shutdownNow interrupts a peer still sleeping or reading, and closing the server frees
        // the port.
        mPeer.shutdownNow();
        mServer.close();
    }

    private PinPad pinPad() throws Exception {
        // The sim line keyed by PinPadImpl.KEY_LOAD_PORT points the COM link at this test's
        // server.
        return PinPadTestSupport.pinPad(mFolder.newFile(),
                "com." + PinPadImpl.KEY_LOAD_PORT + "=127.0.0.1:" + mServer.getLocalPort() + "\n");
    }

    @Test
    public void keysFromPeerAreLoaded() throws Exception {
        PinPad pinPad = pinPad();
        Future<byte[]> peer = mPeer.submit(() -> {
            try (Socket socket = mServer.accept()) {
                socket.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                // Per the assertion on the peer's result, the opening 5 bytes are the first
                // loadKeyByCom argument as 4 big-endian bytes followed by the slot 2.
                byte[] hello = new byte[5];
                in.readFully(hello);
                byte[] status = new byte[2];
                // Each frame is the 4-byte nonce, three bytes, then the key and its 4-byte check
                // value; the frame with the clear MK starts those three bytes with 0 and the one
                // with the PIN key under MK starts them with 2, and both carry 2, the slot given
                // to loadKeyByCom, and 16, the key length.
                out.write(concat(concat(NONCE, new byte[] {0, 2, 16}), concat(MK, kcv(false, MK))));
                // One status byte answers each frame, and 0 is expected for both.
                status[0] = in.readByte();
                byte[] wrapped = encrypt(false, MK, null, PIN_KEY);
                out.write(concat(concat(NONCE, new byte[] {2, 2, 16}), concat(wrapped, kcv(false, PIN_KEY))));
                status[1] = in.readByte();
                return concat(hello, status);
            }
        });
        assertEquals(0, pinPad.loadKeyByCom(0x12345678, 2));
        // The bounded get makes the test wait until the peer thread has finished, and rethrows any
        // failure in that thread.
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78, 2, 0, 0}, peer.get(10, TimeUnit.SECONDS));
        assertTrue(pinPad.isKeyExist(2));
        assertArrayEquals(kcv(false, PIN_KEY), pinPad.calcWKeyKCV(2, WorkKeyTypeEnum.PINKEY));
    }

    @Test
    public void cancelStopsTheLoad() throws Exception {
        PinPad pinPad = pinPad();
        mPeer.submit((Callable<Void>) () -> {
            try (Socket socket = mServer.accept()) {
                // The socket stays open for 2 s after the cancel, so a return within 2 s can only
                // come from cancelLoadKey and not from the connection closing.
                Thread.sleep(300);
                pinPad.cancelLoadKey();
                Thread.sleep(2000);
            }
            return null;
        });
        long start = System.nanoTime();
        assertEquals(PinPadImpl.RESULT_CANCELLED, pinPad.loadKeyByCom(1, 1));
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
    }
}
