package com.dorvovan.oaf.apiv3.device.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.APIProxy;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SerialPortDriverTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private ServerSocket mServer;
    private SerialPortDriver mDriver;

    @After
    public void tearDown() throws Exception {
        if (mDriver != null) {
            mDriver.disconnect();
        }
        if (mServer != null) {
            mServer.close();
        }
    }

    /**
     * Writes the sim text to a new file in the rule's temporary folder and points ddi.sim at it.
     * The tests call this before they fetch the driver that the file describes.
     */
    private void sim(String text) throws Exception {
        File file = mFolder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty("ddi.sim", file.getPath());
    }

    /**
     * 9600 baud, 8 data bits, no parity and 1 stop bit.
     */
    private static SerialCfgEntity cfg() {
        SerialCfgEntity cfg = new SerialCfgEntity();
        cfg.setBaudRate(9600);
        cfg.setDataBits(8);
        cfg.setParity('n');
        cfg.setStopBits(1);
        return cfg;
    }

    @Test
    public void connectSendReceiveWithTimeoutDisconnect() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback with a backlog of 1. The
        // 3-second accept timeout makes a missing connection fail instead of hang.
        mServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        mServer.setSoTimeout(3000);
        sim("com.0=127.0.0.1:" + mServer.getLocalPort() + "\n");
        mDriver = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getSerialPortDriver(0);

        assertEquals(0, mDriver.connect(cfg()));
        try (Socket peer = mServer.accept()) {
            peer.setSoTimeout(3000);
            InputStream in = peer.getInputStream();

            // Only the first len bytes go out: of four bytes with len 3, three are sent and 3 is
            // returned.
            assertEquals(3, mDriver.send(new byte[]{1, 2, 3, 4}, 3));
            byte[] got = new byte[3];
            assertEquals(3, in.readNBytes(got, 0, 3));
            assertArrayEquals(new byte[]{1, 2, 3}, got);

            byte[] buf = new byte[8];
            long start = System.currentTimeMillis();
            // Nothing is pending, so recv waits out the whole 100 ms timeout and returns 0.
            assertEquals(0, mDriver.recv(buf, buf.length, 100));
            assertTrue(System.currentTimeMillis() - start >= 100);

            // no more than len bytes are taken; the rest waits for the next recv
            peer.getOutputStream().write(new byte[]{9, 8, 7, 6, 5});
            assertEquals(2, mDriver.recv(buf, 2, 3000));
            assertArrayEquals(new byte[]{9, 8}, Arrays.copyOf(buf, 2));
            assertEquals(3, mDriver.recv(buf, buf.length, 3000));
            assertArrayEquals(new byte[]{7, 6, 5}, Arrays.copyOf(buf, 3));

            // Disconnecting closes the socket, so the peer's read sees end of stream (-1).
            assertEquals(0, mDriver.disconnect());
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void connectWithoutPeerFails() throws Exception {
        // Binding a socket and then closing it yields a loopback port that nobody listens on, so
        // connect is refused and returns a negative code.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        gone.close();
        sim("com.1=127.0.0.1:" + gone.getLocalPort() + "\n");

        SerialPortDriver driver = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication())
                .getSerialPortDriver(1);
        assertTrue(driver.connect(cfg()) < 0);
    }
}
