/*
 * Tests the MDB serial port driver against a loopback TCP server that stands in for the bus. setUp
 * points the "ddi.sim" file at the server's port before getting the driver. mdbOpen then connects
 * to that server, and each test accepts the connection to see the written bytes and to send bytes
 * back. tearDown closes both modes and sets the device type back to CASHLESS_DEVICE_1, so a type
 * chosen in one test does not carry into the next.
 */
package com.dorvovan.oaf.apiv3.device.mdb.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.APIProxy;

import org.junit.After;
import org.junit.Before;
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
public class MdbSerialPortDriverTest {

    private static final MdbModeEnum MASTER = MdbModeEnum.MDB_MODE_MASTER;
    private static final MdbModeEnum SLAVE = MdbModeEnum.MDB_MODE_SLAVE;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private ServerSocket mServer;
    private MdbSerialPortDriver mMdb;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port on loopback only. The three-second accept timeout makes a
        // missing connection fail instead of hanging.
        mServer = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        mServer.setSoTimeout(3000);
        sim("mdb=127.0.0.1:" + mServer.getLocalPort());
        mMdb = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getMdbSerialPortDriver();
    }

    @After
    public void tearDown() throws Exception {
        mMdb.mdbClose(MASTER);
        mMdb.mdbClose(SLAVE);
        mMdb.mdbConfigDeviceType(MdbDeviceTypeEnum.CASHLESS_DEVICE_1);
        mServer.close();
    }

    private void sim(String text) throws Exception {
        File file = mFolder.newFile();
        Files.write(file.toPath(), (text + "\n").getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty("ddi.sim", file.getPath());
    }

    private Socket accept() throws Exception {
        Socket peer = mServer.accept();
        peer.setSoTimeout(3000);
        return peer;
    }

    private static byte[] read(Socket peer, int n) throws Exception {
        byte[] got = new byte[n];
        // readNBytes returns fewer than n bytes only at end of stream, so a connection closed
        // early fails here.
        assertEquals(n, peer.getInputStream().readNBytes(got, 0, n));
        return got;
    }

    /** What mdbRead gives once the peer's bytes have arrived, within a bounded wait. */
    private byte[] mdbRead(MdbModeEnum mode) throws Exception {
        // mdbRead returns 0 while no bytes have arrived, so the loop retries until it gets data or
        // three seconds pass. A null mode selects the overload without a mode.
        byte[] buf = new byte[36];
        long deadline = System.currentTimeMillis() + 3000;
        int n;
        do {
            n = mode == null ? mMdb.mdbRead(buf) : mMdb.mdbRead(mode, buf);
        } while (n == 0 && System.currentTimeMillis() < deadline);
        assertTrue(n >= 0);
        return Arrays.copyOf(buf, n);
    }

    @Test
    public void masterOpenWriteReadClearClose() throws Exception {
        assertEquals(0, mMdb.mdbOpen(MASTER));
        try (Socket peer = accept()) {
            assertEquals(0, mMdb.mdbWrite(new byte[]{0x10, 0x20}));
            assertArrayEquals(new byte[]{0x10, 0x20}, read(peer, 2));
            assertEquals(0, mMdb.mdbMergerWrite(new byte[]{0x11, 0x22, 0x33}));
            // Each data byte is preceded by a flag byte: 0 for every byte except the last, which
            // gets 1. So 11 22 33 goes out as 0 11 0 22 1 33.
            assertArrayEquals(new byte[]{0, 0x11, 0, 0x22, 1, 0x33}, read(peer, 6));
            assertEquals(0, mMdb.mdbMergerWrite(MASTER, new byte[]{0x44}));
            assertArrayEquals(new byte[]{1, 0x44}, read(peer, 2));

            peer.getOutputStream().write(new byte[]{0x00, 0x5A});
            assertArrayEquals(new byte[]{0x00, 0x5A}, mdbRead(null));

            peer.getOutputStream().write(new byte[]{0x01, 0x02});
            // The pause lets the peer's bytes reach the driver, so the clear is known to discard
            // them.
            Thread.sleep(100);
            assertEquals(0, mMdb.mdbClearBuffer());
            assertEquals(0, mMdb.mdbRead(new byte[8]));

            assertEquals(0, mMdb.mdbClose());
            // -1 is end of stream: closing the driver closed the TCP connection.
            assertEquals(-1, peer.getInputStream().read());
        }
        // a read in a mode on the closed bus opens it again
        assertEquals(0, mMdb.mdbRead(MASTER, new byte[8]));
        // Accepting and closing the new connection shows the read reconnected to the server.
        accept().close();
    }

    @Test
    public void slaveFramesNameTheDeviceType() throws Exception {
        assertEquals(0, mMdb.mdbOpen(SLAVE));
        try (Socket peer = accept()) {
            // Slave frames begin AA 55 AA, then a byte for the device type, a length and the data.
            // The rows are indexed by enum ordinal in values() order.
            byte[][] expected = {
                    {(byte) 0xAA, 0x55, (byte) 0xAA, (byte) 0xF2, 1, 0x03},
                    {(byte) 0xAA, 0x55, (byte) 0xAA, (byte) 0xF5, 1, 0x03},
                    {(byte) 0xAA, 0x55, (byte) 0xAA, (byte) 0xF3, 1, 0x03},
                    {(byte) 0xAA, 0x55, (byte) 0xAA, (byte) 0xF4, 1, 0x03}};
            for (MdbDeviceTypeEnum type : MdbDeviceTypeEnum.values()) {
                assertEquals(0, mMdb.mdbConfigDeviceType(type));
                assertEquals(0, mMdb.mdbWrite(SLAVE, new byte[]{0x03}));
                assertArrayEquals(type.name(), expected[type.ordinal()], read(peer, 6));
            }
            assertEquals(0, mMdb.mdbMergerWrite(SLAVE, new byte[]{0x03, 0x04}));
            // The last type in values() is still configured, so its F4 byte appears. The length 4
            // covers two flag-and-byte pairs, and the last pair is flagged 1.
            assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, (byte) 0xAA, (byte) 0xF4, 4, 0, 0x03, 1, 0x04},
                    read(peer, 9));

            peer.getOutputStream().write(new byte[]{0x12});
            assertArrayEquals(new byte[]{0x12}, mdbRead(SLAVE));
            assertEquals(0, mMdb.mdbClose(SLAVE));
        }
    }

    @Test
    public void slaveOpenReportsSuccess() throws Exception {
        for (MdbDeviceTypeEnum type : MdbDeviceTypeEnum.values()) {
            assertEquals(0, mMdb.mdbConfigDeviceType(type));
            assertEquals(type.name(), 0, mMdb.mdbOpen(SLAVE));
        }
        // Only one connection is accepted after all the opens.
        accept().close();
        // a read in slave mode on the closed bus opens it again and reports no data
        assertEquals(0, mMdb.mdbClose(SLAVE));
        assertEquals(0, mMdb.mdbRead(SLAVE, new byte[8]));
        accept().close();
    }

    @Test
    public void logLevelCaptureAndGetLogThroughIoctl() throws Exception {
        try {
            assertEquals(0, mMdb.mdbSetLogLevel(MdbLogLevelEnum.MDB_LOG_LEVEL_INFO));
            assertEquals(0, mMdb.mdbSetCaptureLog(MdbCaptureLogEnum.MDB_CAPTURE_LOG_ON));
            assertEquals(0, mMdb.mdbOpen(MASTER));
            try (Socket peer = accept()) {
                assertEquals(0, mMdb.mdbWrite(new byte[]{0x10}));
                read(peer, 1);
                peer.getOutputStream().write(new byte[]{0x00});
                mdbRead(null);
            }
            byte[] log = new byte[4096];
            assertEquals(0, mMdb.mdbGetLog(1, log.length, log));
            // Writes appear as "0>" and reads as "0<", each with its bytes in hex. The byte after
            // the text is zero.
            String expected = "slot 0 open\n0> 10\n0< 00\n";
            assertEquals(expected, new String(log, 0, expected.length(), StandardCharsets.US_ASCII));
            assertEquals(0, log[expected.length()]);

            byte[] part = new byte[8];
            // Starting at position 2 with length 5, the first four bytes returned equal bytes 1..4
            // of the full log, so positions count from 1.
            assertEquals(0, mMdb.mdbGetLog(2, 5, part));
            assertArrayEquals(Arrays.copyOfRange(log, 1, 5), Arrays.copyOf(part, 4));
        } finally {
            // Turns capture and the log level back off so later tests do not log.
            mMdb.mdbSetCaptureLog(MdbCaptureLogEnum.MDB_CAPTURE_LOG_OFF);
            mMdb.mdbSetLogLevel(MdbLogLevelEnum.MDB_LOG_LEVEL_OFF);
        }
    }

    @Test
    public void badArgumentsAndNoPeer() throws Exception {
        byte[] log = new byte[8];
        assertEquals(-2, mMdb.mdbOpen(null));
        assertEquals(-2, mMdb.mdbWrite(new byte[0]));
        assertEquals(-2, mMdb.mdbMergerWrite(MASTER, null));
        assertEquals(-2, mMdb.mdbRead(MASTER, new byte[0]));
        assertEquals(-2, mMdb.mdbConfigDeviceType(null));
        assertEquals(-2, mMdb.mdbSetLogLevel(null));
        assertEquals(-2, mMdb.mdbSetCaptureLog(null));
        // Positions 0 and 4 are rejected, as is a null buffer.
        assertEquals(-2, mMdb.mdbGetLog(0, 4, log));
        assertEquals(-2, mMdb.mdbGetLog(4, 4, log));
        assertEquals(-2, mMdb.mdbGetLog(1, 4, null));

        mServer.close();
        // With the server closed nothing listens on the port, and opening reports -4001.
        assertEquals(-4001, mMdb.mdbOpen(MASTER));
    }
}
