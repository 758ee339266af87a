package com.dorvovan.oaf.apiv3.device.reader;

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

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A contactless search through the reader of the external PIN pad, a scripted peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ExternalReaderSearchTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private PinPadPeer mPeer;
    private CardReader mReader;

    /**
     * Answers the reader commands of the external PIN pad (first data byte 0x40 power on, 0x41
     * activate, 0x43 power off) and the pad commands a search sends (0xB1 mode, 0x69 LEDs, beep),
     * pausing between the frames of one answer as the pad does.
     */
    static class PinPadPeer extends Thread {
        final ServerSocket server;
        final List<Integer> commands = new CopyOnWriteArrayList<>();
        volatile boolean running = true;

        PinPadPeer() throws IOException {
            server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            server.setSoTimeout(100);
        }

        @Override
        public void run() {
            while (running) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(100);
                    serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
                } catch (IOException | InterruptedException e) {
                    // next connection
                }
            }
        }

        private void serve(DataInputStream in, OutputStream out) throws IOException, InterruptedException {
            while (running) {
                int b;
                try {
                    do {
                        b = in.read();
                    } while (b == 0x01);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (b < 0) {
                    return;
                }
                int cmd = in.readUnsignedByte();
                int len = cmd == 0xDC ? in.readUnsignedShort() : in.readUnsignedByte();
                byte[] data = new byte[len];
                in.readFully(data);
                in.readFully(new byte[2]); // 0x03 and the checksum
                int command = cmd == 0xDC ? 0xDC : data[0] & 0xFF;
                commands.add(command);
                answer(out, command);
            }
        }

        private void answer(OutputStream out, int command) throws IOException, InterruptedException {
            byte[] ack = {1, 1, 1, 1, 1, 0x13, 0x20, 0x34};
            byte[] text = {1, 1, 1, 1, 0x13, (byte) 0xF4, 0x08};
            switch (command) {
                case 0x43:
                    send(out, text);
                    break;
                case 0x69:
                    send(out, frame(0x69, 0));
                    break;
                case 0x40:
                    send(out, ack, text, frame(70, 0, 0, 0x08, 0xA1, 0xB2, 0xC3, 0xD4, 0x08));
                    break;
                case 0x41:
                    send(out, ack, text);
                    break;
                default:
                    send(out, ack, frame(command, 0));
                    break;
            }
        }

        /** The frames one after the other, a quarter of a second apart. */
        private static void send(OutputStream out, byte[]... frames) throws IOException, InterruptedException {
            for (int i = 0; i < frames.length; i++) {
                if (i > 0) {
                    Thread.sleep(250);
                }
                out.write(frames[i]);
                out.flush();
            }
        }

        /** A data frame: four SOH, id 0x12, command 0xDB, length, data, ETX, checksum. */
        private static byte[] frame(int... data) {
            byte[] frame = new byte[data.length + 9];
            Arrays.fill(frame, 0, 4, (byte) 1);
            frame[4] = 0x12;
            frame[5] = (byte) 0xDB;
            frame[6] = (byte) data.length;
            int sum = 1 + 0x12 + 0xDB + data.length + 3;
            for (int i = 0; i < data.length; i++) {
                frame[7 + i] = (byte) data[i];
                sum += data[i];
            }
            frame[7 + data.length] = 3;
            frame[8 + data.length] = (byte) sum;
            return frame;
        }
    }

    @After
    public void tearDown() throws Exception {
        if (mReader != null) {
            mReader.stopSearch();
            mReader.setSearchReader(ReaderTypeEnum.INNER);
        }
        if (mPeer != null) {
            mPeer.running = false;
            mPeer.join(2000);
            mPeer.server.close();
        }
        // the external PIN pad's link stays open; free the port for the next test
        com.obmelio.ddiinterface.Ddi.ddi_com_close(0);
    }

    @Test
    public void contactlessSearchGoesThroughTheExternalPinPad() throws Exception {
        mPeer = new PinPadPeer();
        mPeer.start();
        File sim = mFolder.newFile();
        Files.write(sim.toPath(), ("com.0=127.0.0.1:" + mPeer.server.getLocalPort() + "\n").getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty("ddi.sim", sim.getPath());
        // the app sets up the external PIN pad before it uses its reader
        APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getExtPinPad();
        mReader = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getCardReader();
        CardSearchTest.Events events = new CardSearchTest.Events();

        assertEquals(0, mReader.setSearchReader(ReaderTypeEnum.OUTER, false));
        assertEquals(0, mReader.searchCard(new HashSet<>(Arrays.asList(CardSlotTypeEnum.RF)), 10, events));

        assertEquals("card 0", events.next(10000));
        assertEquals(CardSlotTypeEnum.RF, events.card.getCardExistslot());
        assertTrue(events.card.isICC());
        // power off, external mode, LEDs (no beep), then power on and activate the card
        assertEquals(Arrays.asList(0x43, 0xB1, 0x69, 0x40, 0x41), mPeer.commands);
    }
}
