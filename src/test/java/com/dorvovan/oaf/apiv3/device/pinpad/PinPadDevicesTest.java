/*
 * Drives the engine's PinPad against a scripted PadPeer that answers each frame it receives. The
 * PIN pad is reached over a simulated serial port or over a test-owned TCP CommInterface, and the
 * signature pad sits on a simulated USB device. Each test builds its peer with a reply function
 * and calls the PinPad. It then checks both the returned values and the hex frames the peer
 * recorded. tearDown resets the external link and closes the comm interface, the signature device
 * and the peer after every test.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.external.PadPeer.ack;
import static com.dorvovan.external.PadPeer.bytes;
import static com.dorvovan.external.PadPeer.frame;
import static com.dorvovan.external.PadPeer.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.external.PadPeer;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.device.ElecSignDevice;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

/** The external PIN pad and the signature pad through the engine's PinPad, against scripted pads. */
@RunWith(RobolectricTestRunner.class)
public class PinPadDevicesTest {

    private static final String PAN = "6225881234567890";
    private static final byte[] PIN_BLOCK = bytes(0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0xA7);

    private PadPeer mPeer;
    private final PinPad mPinPad = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getPinPad();

    @After
    public void tearDown() throws Exception {
        // Points the external pad back at port 0 with no comm interface before the links are
        // closed, so a CommInterface installed by one test does not reach the next.
        mPinPad.initExternalPinPadComm(0, null);
        ExtPinPadImpl.mCommInterface.commClose();
        ElecSignDevice.getInstance().close();
        mPeer.close();
    }

    /** The scripted PIN pad: serial number, display and PIN entry. */
    private static byte[][] pad(byte[] f) {
        // The byte at index 7 of the request picks the reply; masking with 0xff makes it unsigned,
        // so 0xA5 compares as 165 rather than as a negative byte.
        int sub = f[7] & 0xff;
        if (sub == 0x04) {
            // Sub-command 04 is answered with the serial number that externalPinPadGetSn must
            // return as SN012345678.
            return new byte[][] {bytes(ack(), frame(0x12, 0xDB, 4, 0, "SN012345678"))};
        }
        if (sub == 0xA5) {
            // Sub-command A5 gets the eight-byte PIN_BLOCK, which the inputPinExternal listener
            // must pass on unchanged.
            return new byte[][] {bytes(ack(), frame(0x12, 0xDD, sub, 0, 8, PIN_BLOCK))};
        }
        return new byte[][] {bytes(ack(), frame(0x12, 0xDB, sub, 0))};
    }

    @Test
    public void externalPinPadOverASerialPort() throws Exception {
        mPeer = new PadPeer(PadPeer.PIN_PAD, PinPadDevicesTest::pad).simAs("com.0");
        assertEquals(0, mPinPad.initExternalPinPadComm(0, null));
        assertTrue(mPinPad.isExistExtPinPad());
        assertEquals("SN012345678", mPinPad.externalPinPadGetSn());
        assertEquals(0, mPinPad.externalPinPadDisp(1, 5, false, bytes("HELLO")));

        BlockingQueue<Object[]> results = PinPadTestSupport.results();
        assertEquals(0, mPinPad.inputPinExternal(0, 5, 0, PAN, 0, (code, data) -> results.add(new Object[] {code, data})));
        assertArrayEquals(new Object[] {0, PIN_BLOCK}, PinPadTestSupport.next(results));
        assertTrue(mPeer.frames().contains(hex(frame(0x12, 0xDB, 0xA0, 0, 0, 4, 1, "HELLO", 0))));
        assertTrue(mPeer.frames().contains(hex(frame(0x12, 0xDD, 0xA5, 0, 0, 1, 4, 12, 5, 1, 1, 16, PAN))));
    }

    @Test
    public void externalPinPadOverACommInterface() throws Exception {
        // the pad is not on a serial port: the link is the caller's socket
        mPeer = new PadPeer(PadPeer.PIN_PAD, PinPadDevicesTest::pad).simAs("pad");
        // Ddi.sim gives the simulated pad's address as host:port, split here to open the socket.
        String[] address = com.obmelio.ddiinterface.Ddi.sim("pad").split(":");
        SocketComm comm = new SocketComm(address[0], Integer.parseInt(address[1]));
        assertEquals(0, mPinPad.initExternalPinPadComm(comm));
        assertEquals("SN012345678", mPinPad.externalPinPadGetSn());
        // The first frame the peer saw is the serial number request, which shows the caller's link
        // carried the traffic.
        assertEquals(hex(frame(0x12, 0xDB, 4)), mPeer.frames().get(0));
        comm.commClose();
        mPinPad.initExternalPinPadComm(0, null);
        // With the socket closed and the link reset to port 0 with nothing behind it, reading the
        // serial number yields null.
        assertNull(mPinPad.externalPinPadGetSn());
    }

    @Test
    public void signatureFromTheSignaturePad() throws Exception {
        // Replies are chosen by the command byte at index 3, compared through byte casts because
        // Java bytes are signed: D0 gets E0, A2 gets SIGDATA in a B2 frame, and anything else gets
        // a bare B3.
        mPeer = new PadPeer(PadPeer.SIGN_PAD, f -> new byte[][] {f[3] == (byte) 0xD0 ? signFrame(0xE0, 1)
                : f[3] == (byte) 0xA2 ? signFrame(0xB2, 0, 0, 0, "SIGDATA") : signFrame(0xB3)}).simAs("usb.294A.3101");
        BlockingQueue<Object[]> results = PinPadTestSupport.results();
        assertEquals(0, mPinPad.elecSignature("SIGN01", 5, (code, data) -> results.add(new Object[] {code, data})));
        assertArrayEquals(new Object[] {0, bytes("SIGDATA")}, PinPadTestSupport.next(results));
        // The second frame is the sign request: length 0008 is the six bytes of SIGN01 plus two,
        // and BB is the LRC under the rule signFrame applies.
        assertEquals("020008A2" + hex("SIGN01") + "03BB", mPeer.frames().get(1));
    }

    /** 02 len(2) cmd data 03 lrc. */
    private static byte[] signFrame(int cmd, Object... parts) {
        byte[] data = bytes(parts);
        // The two length bytes hold data.length + 2, high byte first; for the B2 reply, three
        // zeros plus SIGDATA make ten data bytes and a length of 000C. The last byte starts at
        // zero for the loop below.
        byte[] frame = bytes(2, (data.length + 2) >> 8, data.length + 2, cmd, data, 3, 0);
        // The LRC XORs every byte after the leading 02, up to and including the 03, and leaves out
        // only itself.
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /** A CommInterface over a TCP connection, opened once. */
    private static final class SocketComm implements CommInterface {
        private final String mHost;
        private final int mPort;
        /**
         * Null until commOpen connects and again after commClose, so opening after a close makes a
         * new connection.
         */
        private Socket mSocket;

        SocketComm(String host, int port) {
            mHost = host;
            mPort = port;
        }

        @Override
        public int commOpen() {
            try {
                if (mSocket == null) {
                    mSocket = new Socket(mHost, mPort);
                    // The 20 ms read timeout keeps commRead from blocking; a timed-out read
                    // reports 0 bytes rather than an error.
                    mSocket.setSoTimeout(20);
                }
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public int commWrite(byte[] data, int len) {
            try {
                mSocket.getOutputStream().write(data, 0, len);
                return len;
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public int commRead(byte[] data, int len) {
            try {
                InputStream in = mSocket.getInputStream();
                int n = in.read(data, 0, len);
                return n < 0 ? -1 : n;
            } catch (java.net.SocketTimeoutException e) {
                return 0;
            } catch (IOException | NullPointerException e) {
                // NullPointerException covers a read on a link that was never opened or is already
                // closed, when mSocket is null.
                return -1;
            }
        }

        @Override
        public void commClearBuffer() {
        }

        @Override
        public void commClose() {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                // closed anyway
            }
            // Cleared even when close throws, so the next commOpen opens a fresh socket.
            mSocket = null;
        }
    }
}
