/*
 * A scripted external device for tests: a ServerSocket on 127.0.0.1 that the simulated terminal's
 * serial port (ddi.sim key "com.0") or USB CDC device connects to. It cuts what the host sends
 * into frames, records them as hex, and answers each with the chunks its script returns (300 ms
 * apart).
 */
package com.dorvovan.external;

import com.dorvovan.common.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PadPeer implements Closeable {

    /** Reads one frame from the host. */
    public interface Framer {
        byte[] next(DataInputStream in) throws IOException;
    }

    /** The chunks answering a frame; none for no answer. */
    public interface Script {
        byte[][] answer(byte[] frame);
    }

    /** The PIN pad framing: 01.. id cmd [len (2 bytes for id 15)] payload [03] sum. */
    public static final Framer PIN_PAD = in -> {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.readUnsignedByte()) != 0x01) {
            // skip to the header
        }
        out.write(new byte[]{1, 1, 1, 1}, 0, 4);
        while ((b = in.readUnsignedByte()) == 0x01) {
            // repeated header bytes
        }
        out.write(b);
        out.write(in.readUnsignedByte());
        if (b != 0x13) {
            int len = in.readUnsignedByte();
            out.write(len);
            if (b == 0x15) {
                int low = in.readUnsignedByte();
                out.write(low);
                len = (len << 8) | low;
            }
            byte[] rest = new byte[len + 1];
            in.readFully(rest);
            out.write(rest, 0, rest.length);
        }
        out.write(in.readUnsignedByte());
        return out.toByteArray();
    };

    /** The signature pad framing: 02 len(2) cmd data 03 lrc, len = data length + 2. */
    public static final Framer SIGN_PAD = in -> {
        byte[] head = new byte[3];
        in.readFully(head);
        byte[] frame = new byte[((head[1] & 0xff) << 8 | (head[2] & 0xff)) + 4];
        System.arraycopy(head, 0, frame, 0, 3);
        in.readFully(frame, 3, frame.length - 3);
        return frame;
    };

    private final ServerSocket mServer;
    private final List<String> mFrames = new CopyOnWriteArrayList<>();
    private final Thread mThread;

    public PadPeer(Framer framer, Script script) throws IOException {
        mServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        mThread = new Thread(() -> {
            while (!mServer.isClosed()) {
                try (Socket socket = mServer.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    while (true) {
                        byte[] frame = framer.next(in);
                        mFrames.add(ByteUtils.byteArray2HexString(frame));
                        byte[][] chunks = script.answer(frame);
                        for (int i = 0; chunks != null && i < chunks.length; i++) {
                            if (i > 0) {
                                Thread.sleep(300);
                            }
                            out.write(chunks[i]);
                            out.flush();
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // link closed by the host, or the peer closed
                }
            }
        }, "pad peer");
        mThread.setDaemon(true);
        mThread.start();
    }

    /** Writes a ddi.sim file naming this peer under the key and selects it. */
    public PadPeer simAs(String key) throws IOException {
        File sim = File.createTempFile("ddi", ".sim");
        sim.deleteOnExit();
        try (FileWriter writer = new FileWriter(sim)) {
            writer.write(key + "=127.0.0.1:" + mServer.getLocalPort() + "\n");
            if (key.startsWith("usb.")) {
                writer.write("usb=" + key.substring(4) + "\n");
            }
        }
        System.setProperty("ddi.sim", sim.getPath());
        return this;
    }

    /** The frames received so far, as upper-case hex. */
    public List<String> frames() {
        return mFrames;
    }

    /**
     * A PIN pad frame 01 01 01 01 id cmd len data 03 sum (two length bytes for id 15), the data
     * made of the parts as in bytes.
     */
    public static byte[] frame(int id, int cmd, Object... parts) {
        byte[] data = bytes(parts);
        byte[] head = id == 0x15 ? bytes(1, 1, 1, 1, id, cmd, data.length >> 8, data.length)
                : bytes(1, 1, 1, 1, id, cmd, data.length);
        byte[] frame = bytes(head, data, 3, 0);
        int sum = 0;
        for (int i = 3; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    /** The eight-byte acknowledgement 01 01 01 01 01 13 20 34. */
    public static byte[] ack() {
        return bytes(1, 1, 1, 1, 1, 0x13, 0x20, 0x34);
    }

    /** Integers as single bytes, byte arrays and ASCII strings, one after the other. */
    public static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) {
                out.write((byte[]) part, 0, ((byte[]) part).length);
            } else if (part instanceof String) {
                byte[] ascii = ((String) part).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                out.write(ascii, 0, ascii.length);
            } else {
                out.write(((Number) part).intValue());
            }
        }
        return out.toByteArray();
    }

    /** The hex of the bytes as in bytes. */
    public static String hex(Object... parts) {
        return ByteUtils.byteArray2HexString(bytes(parts));
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }
}
