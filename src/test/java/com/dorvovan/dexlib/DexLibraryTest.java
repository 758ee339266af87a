/*
 * Drives DexLibrary through whole DEX/UCS exchanges against a vending machine played by a script
 * on a loopback socket. connect() starts the script on one pool thread, where it accepts the
 * connection and trades raw bytes, mostly through the DexFrames helpers, while the library talks
 * over the client socket through an anonymous DexProtocolSend. Each command runs on the other pool
 * thread under a time limit via run(), and every JSON response the library emits is collected in
 * responses, with init's reply first. Waiting on the script's Future afterwards rethrows any
 * assertion the script failed.
 */
package com.dorvovan.dexlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.dorvovan.dexlib.DexFrames.DLE0;
import static com.dorvovan.dexlib.DexFrames.DLE1;
import static com.dorvovan.dexlib.DexFrames.frame;
import static com.dorvovan.dexlib.DexFrames.handshakes;
import static com.dorvovan.dexlib.DexFrames.receiveBlocks;
import static com.dorvovan.dexlib.DexFrames.sendAudit;
import static com.dorvovan.dexlib.DexFrames.take;

import com.dorvovan.dexlib.DexProtocol.DexProtocolSend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * DexLibrary against a scripted vending machine on a 127.0.0.1 socket; the DexProtocolSend reads
 * what arrives within 100 ms and gives null when nothing does, as the serial transport does.
 */
@RunWith(RobolectricTestRunner.class)
public class DexLibraryTest {
    /**
     * Padded to ten characters because DexFrames.handshakes expects the communication ID in that
     * width inside the 23-byte request frame.
     */
    private static final String COMM_ID = String.format("%-10s", "UN20");

    /**
     * A peer script reads what the terminal sends and writes the machine's answers; any thrown
     * exception or failed assertion surfaces through the script's Future.
     */
    interface Script {
        void run(DataInputStream in, OutputStream out) throws Exception;
    }

    /**
     * Two threads: one for the peer script, one for the library command submitted by run().
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private final List<String> responses = new ArrayList<>();
    private ServerSocket server;
    private Socket socket;
    /** When set, each read hands over one byte, as a slow line does. */
    private boolean oneByteReads;

    @After
    public void tearDown() throws IOException {
        pool.shutdownNow();
        if (socket != null) socket.close();
        if (server != null) server.close();
    }

    /** Starts the peer script and returns a library wired to it through a DexProtocolSend. */
    private DexLibrary connect(Script script, Future<?>[] peer) throws IOException {
        // Port 0 takes any free port and backlog 1 allows the single connection. Binding to
        // loopback keeps the test off other interfaces.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        peer[0] = pool.submit(() -> {
            try (Socket s = server.accept()) {
                // A script waiting for bytes that never come fails after 15 s instead of blocking
                // the pool.
                s.setSoTimeout(15000);
                script.run(new DataInputStream(s.getInputStream()), s.getOutputStream());
            }
            return null;
        });
        socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        // The 100 ms timeout turns a quiet line into a SocketTimeoutException, which read() below
        // reports as null.
        socket.setSoTimeout(100);
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        DexLibrary dex = new DexLibrary(new DexProtocolSend() {
            @Override
            public void write(byte[] data) {
                try {
                    out.write(data);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public byte[] read(int readLen) {
                // A readLen of 0 means "whatever is there", served with a 256-byte buffer.
                byte[] buf = new byte[readLen == 0 ? 256 : readLen];
                try {
                    // With oneByteReads set, at most one byte is handed over per call, so every
                    // frame arrives split over many reads.
                    int n = in.read(buf, 0, oneByteReads ? 1 : buf.length);
                    // n is -1 once the peer has closed the socket, which also comes back as null;
                    // only the bytes actually read are returned.
                    return n > 0 ? Arrays.copyOf(buf, n) : null;
                } catch (SocketTimeoutException e) {
                    return null;
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        dex.setResponseListener(responses::add);
        return dex;
    }

    private void run(Runnable command, long seconds) throws Exception {
        // The command runs on a pool thread so a stalled exchange throws a TimeoutException after
        // the given seconds instead of hanging the test.
        pool.submit(command).get(seconds, TimeUnit.SECONDS);
    }

    private static JsonObject json(String response) {
        return JsonParser.parseString(response).getAsJsonObject();
    }

    @Test
    public void readsAuditDataFromMachine() throws Exception {
        String block1 = "DXS*VMC0000001*VA*V0/6*1\r\nST*001*0001\r\n";
        String block2 = "ID1*123*ABC\r\nSE*3*0001\r\nDXE*1*1\r\n";
        Future<?>[] peer = new Future<?>[1];
        DexLibrary dex = connect((in, out) -> {
            sendAudit(in, out, block1, block2);
        }, peer);

        dex.init(COMM_ID, "R", "R01L01");
        // GET_AUDIT_DATA reads in "R" mode: the peer answers the handshakes as reader, then sends
        // the audit in two blocks.
        run(() -> dex.executeCommand("GET_AUDIT_DATA", null), 40);
        // Also rethrows any assertion the script failed while checking the terminal's bytes.
        peer[0].get(5, TimeUnit.SECONDS);

        assertEquals(2, responses.size());
        assertEquals("INIT", json(responses.get(0)).get("command").getAsString());
        JsonObject audit = json(responses.get(1));
        assertEquals("GET_AUDIT_DATA", audit.get("command").getAsString());
        assertEquals("00", audit.get("status").getAsString());
        // The two block bodies are joined in order; the framing, the end bytes and the CRCs are
        // not part of auditData.
        assertEquals(block1 + block2, audit.get("auditData").getAsString());
    }

    @Test
    public void silentMachineGivesAuditDataError() throws Exception {
        Future<?>[] peer = new Future<?>[1];
        DexLibrary dex = connect((in, out) -> {
            assertEquals(0x05, in.read());
            // Blocks until the terminal closes its end or the 15 s socket timeout, so the
            // terminal's ENQ is never answered.
            in.read(); // stays silent until the terminal hangs up
        }, peer);
        dex.init(COMM_ID, "R", "R01L01");
        run(() -> dex.executeCommand("GET_AUDIT_DATA", null), 30);

        assertEquals(2, responses.size());
        JsonObject error = json(responses.get(1));
        assertEquals("GET_AUDIT_DATA", error.get("command").getAsString());
        // The unanswered enquiry ends the command with an error response, not an exception.
        assertEquals("-1", error.get("codResponse").getAsString());
        assertEquals("Master_handshake_Fail", error.get("msg").getAsString());
    }

    @Test
    public void sendsConfigurationInBlocks() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lines are added until the text passes 300 characters, so it cannot fit one block; with
        // 20 to 21 characters per line that is 15 lines.
        for (int i = 1; sb.length() < 300; i++) {
            sb.append("PA1*").append(100 + i).append("*150*0\r\n");
        }
        String text = sb.toString();
        String[] received = new String[1];
        List<Integer> ends = new ArrayList<>();
        Future<?>[] peer = new Future<?>[1];
        DexLibrary dex = connect((in, out) -> received[0] = receiveBlocks(in, out, ends), peer);

        dex.init(COMM_ID, "S", "R01L01");
        run(() -> dex.executeCommand("CONFIG_AUDIT_DATA", text), 40);
        peer[0].get(5, TimeUnit.SECONDS);

        assertEquals(text, received[0]);
        // Two blocks, the first ended with ETB (0x17) and the last with ETX (0x03).
        assertEquals(Arrays.asList(0x17, 0x03), ends);

        // Called on the test thread: an empty parameter is rejected before any line traffic, and
        // the error response is the latest one collected.
        dex.executeCommand("CONFIG_AUDIT_DATA", "");
        JsonObject empty = json(responses.get(responses.size() - 1));
        assertEquals("CONFIG_AUDIT_DATA", empty.get("command").getAsString());
        assertEquals("9", empty.get("codResponse").getAsString());
        assertEquals("Parameter is empty", empty.get("msg").getAsString());
    }

    /** Every frame split over reads: each keeps its bytes until the rest arrives. */
    @Test(timeout = 60000)
    public void readsAuditDataHandedOverOneByteAtATime() throws Exception {
        // Set before connect() so every read of the exchange sees one byte at a time.
        oneByteReads = true;
        Future<?>[] peer = new Future<?>[1];
        DexLibrary dex = connect((in, out) -> sendAudit(in, out, "ST", "SE"), peer);

        dex.init(COMM_ID, "R", "R01L01");
        run(() -> dex.executeCommand("GET_AUDIT_DATA", null), 50);
        peer[0].get(5, TimeUnit.SECONDS);

        assertEquals("STSE", json(responses.get(1)).get("auditData").getAsString());
    }

    /** Replies the terminal does not expect are answered or passed over, and the read goes on. */
    @Test(timeout = 60000)
    public void readsAuditDataPastUnexpectedReplies() throws Exception {
        oneByteReads = true;
        String id = "00VMC0000001R00L06";
        byte[] badCrc = frame(0x01, id, 0x03);
        // Flips the low bit of the second CRC byte, so the frame is well formed but fails the
        // check.
        badCrc[badCrc.length - 1] ^= 1;
        byte[] badEnd = frame(0x01, id, 0x03);
        // Overwrites the end byte, three from the end ahead of the two CRC bytes, so the frame is
        // not ended by ETX.
        badEnd[badEnd.length - 3] = 0x13;
        byte[] badBlock = frame(0x02, "ST", 0x03);
        // Same corruption on a data block, which begins with STX (0x02) instead of SOH (0x01).
        badBlock[badBlock.length - 3] = 0x13;
        Future<?>[] peer = new Future<?>[1];
        DexLibrary dex = connect((in, out) -> {
            assertArrayEquals(new byte[]{0x05}, take(in, 1));
            out.write(0x05); // both sides enquire at once
            // The terminal answers the colliding enquiry with NAK (0x15) and still expects the
            // machine to go on.
            assertArrayEquals(new byte[]{0x15}, take(in, 1));
            out.write(DLE0);
            // The 23-byte identification request, kept so the repeat can be compared with it.
            byte[] request = take(in, 23);
            out.write(0x15); // the request came in garbled
            assertArrayEquals(new byte[]{0x05}, take(in, 1));
            out.write(DLE0);
            // After the NAK the terminal enquires again and resends the request unchanged.
            assertArrayEquals(request, take(in, 23));
            out.write(DLE1);
            assertArrayEquals(new byte[]{0x04}, take(in, 1));
            out.write(new byte[]{0x00, 0x10, 0x30, 0x05}); // line noise, then the enquiry
            assertArrayEquals(DLE0, take(in, 2));
            out.write(badCrc);
            // A bad CRC draws a NAK.
            assertArrayEquals(new byte[]{0x15}, take(in, 1));
            out.write(badEnd); // gets no reply, so the machine enquires again
            out.write(0x05);
            // The machine's fresh enquiry must still be answered with DLE0, so the skipped frame
            // leaves the terminal's state unchanged.
            assertArrayEquals(DLE0, take(in, 2));
            out.write(frame(0x01, id, 0x03));
            assertArrayEquals(DLE1, take(in, 2));
            out.write(0x04);
            Thread.sleep(50);
            out.write(0x05);
            assertArrayEquals(DLE0, take(in, 2));
            // DLE0 from the machine's side here is out of place; the terminal must pass it over
            // and still take the following frame.
            out.write(new byte[]{0x10, 0x30}); // DLE without STX
            out.write(badBlock);
            // A block with a wrong end byte is NAKed, unlike the handshake frame at 476, which got
            // no reply.
            assertArrayEquals(new byte[]{0x15}, take(in, 1));
            out.write(frame(0x02, "ST", 0x03));
            // DLE1 after the retried block shows the acknowledgement toggles only on accepted
            // blocks.
            assertArrayEquals(DLE1, take(in, 2));
            out.write(0x04);
        }, peer);

        dex.init(COMM_ID, "R", "R01L01");
        run(() -> dex.executeCommand("GET_AUDIT_DATA", null), 50);
        peer[0].get(5, TimeUnit.SECONDS);

        assertEquals("ST", json(responses.get(1)).get("auditData").getAsString());
    }

    /** The machine refuses the first enquiry, then is busy; its replies come one byte per read. */
    @Test(timeout = 60000)
    public void sendsConfigurationAfterARefusedEnquiry() throws Exception {
        oneByteReads = true;
        String text = "PA1*101*150*0\r\n";
        Future<?>[] peer = new Future<?>[1];
        DexLibrary dex = connect((in, out) -> {
            handshakes(in, out, 'S');
            assertArrayEquals(new byte[]{0x05}, take(in, 1));
            // The first refusal, a NAK, makes the terminal enquire again.
            out.write(0x15);
            assertArrayEquals(new byte[]{0x05}, take(in, 1));
            out.write(new byte[]{0x10, 0x3B}); // WACK: busy
            assertArrayEquals(new byte[]{0x05}, take(in, 1));
            out.write(DLE0);
            // One data block takes the text length plus 6 bytes: DLE STX, DLE ETX and two CRC
            // bytes.
            assertArrayEquals(frame(0x02, text, 0x03), take(in, text.length() + 6));
            out.write(DLE1);
            assertArrayEquals(new byte[]{0x04}, take(in, 1));
        }, peer);

        dex.init(COMM_ID, "S", "R01L01");
        run(() -> dex.executeCommand("CONFIG_AUDIT_DATA", text), 40);
        // No responses are checked; the test passes when the script completes, so every byte the
        // terminal sent matched the script.
        peer[0].get(5, TimeUnit.SECONDS);
    }
}
