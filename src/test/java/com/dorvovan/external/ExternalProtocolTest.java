/*
 * Exercises the external pad code on Robolectric against PadPeer scripts simulated as "com.0", the
 * port behind the CommInterface held in ExtPinPadImpl. setUp asks the device engine for the
 * external PIN pad before each test, and tearDown closes the shared comm and the peer. Each peer
 * is given an answer function from a received frame to the chunks it writes back, which lets tests
 * split replies, add noise or stay silent. The tests cover blocking and listener calls of
 * ElectronicSignComm and ExternalComm, the subject/observer receive path for signature-pad and
 * MPOS frames, and a 01 codec round trip.
 */
package com.dorvovan.external;

import static com.dorvovan.external.PadPeer.ack;
import static com.dorvovan.external.PadPeer.bytes;
import static com.dorvovan.external.PadPeer.frame;
import static com.dorvovan.external.PadPeer.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.ElecSignObserver;
import com.dorvovan.external.comm.ElecSignSubject;
import com.dorvovan.external.comm.MPosObserver;
import com.dorvovan.external.comm.MPosSubject;
import com.dorvovan.external.protocol.ElecSignFrameData;
import com.dorvovan.external.protocol.FrameData;
import com.dorvovan.external.protocol.MPosFrameData;
import com.dorvovan.external.protocol.MPosProtocol;
import com.dorvovan.external.protocol.ZeroOneProtocol;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The PIN pad and signature pad framers, the receive framework with its observers and the 01
 * codec, against scripted peers on "com.0".
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalProtocolTest {

    /**
     * One object shared by every test; tearDown closes it so the next test starts from a closed
     * port.
     */
    private final CommInterface comm = ExtPinPadImpl.mCommInterface;
    private PadPeer peer;

    @Before
    public void setUp() {
        APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getExtPinPad();
    }

    @After
    public void tearDown() throws Exception {
        comm.commClose();
        if (peer != null) {
            peer.close();
        }
    }

    @Test
    public void electronicSignCommExchangesBlockingAndWithListener() throws Exception {
        // The answer function ignores the request and returns the same single reply chunk for
        // every frame.
        peer = new PadPeer(PadPeer.SIGN_PAD, f -> new byte[][]{bytes(2, 0, 5, 0xB2, 0x11, 0x22, 0x33, 3, 0xB4)})
                .simAs("com.0");
        ElectronicSignComm signComm = new ElectronicSignComm(comm);
        byte[] out = new byte[8];
        // Returns 0, copies the reply's three data bytes into out and leaves the rest of the
        // buffer untouched.
        assertEquals(0, signComm.dealFrameData((byte) 0xA2, bytes("AB"), (byte) 0xB2, out, 3));
        assertArrayEquals(bytes(0x11, 0x22, 0x33, 0, 0), Arrays.copyOf(out, 5));
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        // The listener form returns 0 at once and delivers the result code and a copy sized to the
        // data, here three bytes, through the callback.
        assertEquals(0, signComm.dealFrameData((byte) 0xA2, bytes("AB"), (byte) 0xB2,
                (ret, data) -> result.complete(new Object[]{ret, data}), 3));
        assertArrayEquals(new Object[]{0, bytes(0x11, 0x22, 0x33)}, result.get(5, TimeUnit.SECONDS));
        // Both calls put identical bytes on the line.
        assertEquals(Arrays.asList("020004A2414203A6", "020004A2414203A6"), peer.frames());
    }

    @Test
    public void electronicSignCommReadsAReplyInPieces() throws Exception {
        // The reply arrives in two writes split inside its data, so the reader must wait for the
        // rest before decoding.
        peer = new PadPeer(PadPeer.SIGN_PAD, f -> new byte[][]{bytes(2, 0, 5, 0xB2, 0x11, 0x22), bytes(0x33, 3, 0xB4)})
                .simAs("com.0");
        byte[] out = new byte[3];
        assertEquals(0, new ElectronicSignComm(comm).dealFrameData((byte) 0xA2, bytes("AB"), (byte) 0xB2, out, 3));
        // An output buffer exactly the data length receives all three bytes.
        assertArrayEquals(bytes(0x11, 0x22, 0x33), out);
    }

    @Test
    public void externalCommReadsOnWhileAFrameIsSplit() throws Exception {
        byte[] reply = frame(0x12, 0xE9, 1, 0xA0, 0xA1);
        byte[] text = frame(0x12, 0xDB, 0x41, 0, 0x55);
        // the first read holds only part of the acknowledgement or of the reply that follows it
        peer = new PadPeer(PadPeer.PIN_PAD, f -> {
            // Switches on byte 5 of the received frame, where the command value the test passes
            // (0xE9, 0x8B, 0xDD or 0xDB) is matched.
            switch (f[5] & 0xff) {
                case 0x8B:
                case 0xDD:
                    // Five 0x01 bytes and three other bytes come ahead of the real reply, which is
                    // written as the tail of a second chunk.
                    return new byte[][]{bytes(1, 1, 1, 1, 1), bytes(0x13, 0x20, 0x34, frame(0x12, f[5], 0x22, 0x44))};
                case 0xE9:
                    // The acknowledgement alone, then the reply split after its sixth byte.
                    return new byte[][]{ack(), Arrays.copyOf(reply, 6), Arrays.copyOfRange(reply, 6, reply.length)};
                default:
                    // The acknowledgement shares a chunk with the first seven bytes of the reply,
                    // and the remainder follows.
                    return new byte[][]{bytes(ack(), Arrays.copyOf(text, 7)), Arrays.copyOfRange(text, 7, text.length)};
            }
        }).simAs("com.0");
        ExternalComm ec = new ExternalComm(comm);
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        assertEquals(0, ec.sendFrameData((byte) 0x12, (byte) 0xE9, bytes(6, 0x55), 3,
                (ret, data) -> result.complete(new Object[]{ret, data})));
        // The callback gets the whole reply data, the leading 1 included.
        assertArrayEquals(new Object[]{0, bytes(1, 0xA0, 0xA1)}, result.get(5, TimeUnit.SECONDS));
        byte[] out = new byte[4];
        assertEquals(0, ec.sendFrameData((byte) 0x12, (byte) 0x8B, bytes(1, 2), out, 3));
        // The reply data 0x22 0x44 lands at the start of the buffer and the unused bytes stay 0.
        assertArrayEquals(bytes(0x22, 0x44, 0, 0), out);
        out = new byte[4];
        assertEquals(0, ec.sendExtendFrameData((byte) 0x15, (byte) 0xDD, (byte) 0x22, bytes(0x33), 3, out));
        // For the extended call the reply's first data byte, equal to the 0x22 sent, is dropped
        // and only 0x44 is copied out.
        assertArrayEquals(bytes(0x44, 0, 0, 0), out);
        out = new byte[4];
        assertEquals(0, ec.sectionFrameData((byte) 0x12, (byte) 0xDB, bytes(0x41), out, 3000));
        // All three data bytes of the reply frame are copied, zero byte included.
        assertArrayEquals(bytes(0x41, 0, 0x55, 0), out);
    }

    @Test
    public void externalCommWithoutAReplyFrameOrOutputBuffer() throws Exception {
        // line noise before the answer; an answer of the acknowledgement alone; a caller without a buffer
        peer = new PadPeer(PadPeer.PIN_PAD, f -> f[5] == (byte) 0xDD ? new byte[][]{bytes(ack(), frame(0x12, 0xDD, 0x26, 0x44))}
                : f[7] == 0x40 ? new byte[][]{bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF), bytes(ack(), frame(0x12, 0xDB, 0x40, 0))}
                : new byte[][]{ack()}).simAs("com.0");
        ExternalComm ec = new ExternalComm(comm);
        assertEquals(0, comm.commOpen());
        byte[] out = new byte[4];
        assertEquals(0, ec.frameData((byte) 0x12, (byte) 0xDB, bytes(0x40), out, 3000));
        assertArrayEquals(bytes(0x40, 0, 0, 0), out);
        // An acknowledgement with no reply frame still returns 0.
        assertEquals(0, ec.frameData((byte) 0x12, (byte) 0xDB, bytes(0x41), new byte[4], 3000));
        // A null output buffer is accepted and the reply data is not copied anywhere.
        assertEquals(0, ec.sendExtendFrameData((byte) 0x15, (byte) 0xDD, (byte) 0x26, bytes(0x33), 3, null));
    }

    @Test
    public void anObserverRemovingItselfLeavesTheOthersReceiving() throws Exception {
        peer = new PadPeer(PadPeer.SIGN_PAD, f -> new byte[][]{bytes(2, 0, 5, 0xB2, 0x11, 0x22, 0x33, 3, 0xB4),
                bytes(2, 0, 3, 0xB3, 1, 3, 0xB2)}).simAs("com.0");
        assertEquals(0, comm.commOpen());
        List<Byte> received = new CopyOnWriteArrayList<>();
        ElecSignSubject subject = new ElecSignSubject(comm);
        // Records the command ID of every frame it is notified of.
        ElecSignObserver stays = new ElecSignObserver(comm) {
            @Override
            public void notifyMessage(ElecSignFrameData msg) {
                received.add(msg.commandId);
            }
        };
        subject.registerObserver(stays);
        // Removes itself from the subject during its first notification, while the subject is
        // delivering that frame.
        subject.registerObserver(new ElecSignObserver(comm) {
            @Override
            public void notifyMessage(ElecSignFrameData msg) {
                subject.removeObserver(this);
            }
        });
        try {
            ElecSignFrameData request = new ElecSignFrameData();
            request.stx = 2;
            request.commandId = (byte) 0xA2;
            request.etx = 3;
            stays.sendData(request);
            // Waits up to about 2 s for both replies, polling every 20 ms.
            for (int i = 0; i < 100 && received.size() < 2; i++) {
                Thread.sleep(20);
            }
        } finally {
            // In finally so observers are cleared even when the send fails.
            subject.removeAllObserver();
        }
        // The remaining observer still got both frames in order, so the removal during delivery
        // did not disturb it.
        assertEquals(Arrays.asList((byte) 0xB2, (byte) 0xB3), received);
    }

    @Test
    public void onlyTheReplyToTheSentFrameReachesNotifyMessage() throws Exception {
        MPosProtocol protocol = new MPosProtocol();
        // the peer answers with another order number, another command, then the reply
        peer = new PadPeer(in -> {
            byte[] head = new byte[8];
            in.readFully(head);
            // The frame length is read big-endian from bytes 6 and 7 and added to the 8-byte head
            // and 3 trailing bytes.
            byte[] frame = Arrays.copyOf(head, 8 + ((head[6] & 0xff) << 8 | (head[7] & 0xff)) + 3);
            in.readFully(frame, 8, frame.length - 8);
            return frame;
        }, f -> f[3] == 1 ? null : new byte[][]{bytes(protocol.form(mpos(0, 6, 0x1A, 0x01, bytes(9))),
                protocol.form(mpos(0, 5, 0x1A, 0x02, bytes(9))), protocol.form(mpos(0, 5, 0x1A, 0x01, bytes(0x42))))})
                .simAs("com.0");
        assertEquals(0, comm.commOpen());
        List<MPosFrameData> received = new CopyOnWriteArrayList<>();
        MPosObserver observer = new MPosObserver(comm) {
            @Override
            public void notifyMessage(MPosFrameData tmp) {
                received.add(tmp);
            }
        };
        MPosSubject subject = new MPosSubject(comm);
        subject.registerObserver(observer);
        try {
            observer.sendData(mpos(0, 5, 0x1A, 0x01, bytes("PAY")));
            // Waits for two frames at the peer and at least one notification, up to about 2 s.
            for (int i = 0; i < 100 && (peer.frames().size() < 2 || received.isEmpty()); i++) {
                Thread.sleep(20);
            }
        } finally {
            subject.removeAllObserver();
        }
        // The other two frames did not reach notifyMessage.
        assertEquals(1, received.size());
        assertArrayEquals(bytes(0x42), received.get(0).data);
        // the request, then the acknowledgement of the reply
        assertEquals(Arrays.asList("0404040005000007" + "1A010000" + hex("PAY") + "03" + "0114",
                hex(protocol.form(mpos(1, 5, 0x30, 0x30, null)))), peer.frames());
    }

    @Test
    public void zeroOneCodecRoundTrip() {
        FrameData frame = new FrameData();
        frame.header = 1;
        frame.frameId = 0x12;
        frame.cmd1 = 0x20;
        frame.data = bytes(5);
        frame.end = 3;
        ZeroOneProtocol zeroOne = new ZeroOneProtocol();
        byte[] bytes = zeroOne.form(frame);
        // Compared against fixed bytes, so a change in the 01 framing shows up here.
        assertEquals("01010101122001050" + "33C", ByteUtils.byteArray2HexString(bytes));
        FrameData parsed = zeroOne.parse(bytes);
        // Parsing the formed bytes gives back the header, frame ID, command and end byte.
        assertArrayEquals(bytes(1, 0x12, 0x20, 3), bytes(parsed.header, parsed.frameId, parsed.cmd1, parsed.end));
        assertArrayEquals(bytes(5), parsed.data);
    }

    /**
     * Builds an MPOS frame from ints, narrowing each to a byte.
     */
    private static MPosFrameData mpos(int packageMode, int orderNo, int cmdClass, int cmd, byte[] data) {
        MPosFrameData frame = new MPosFrameData();
        frame.packageMode = (byte) packageMode;
        frame.orderNo = (byte) orderNo;
        frame.cmdClass = (byte) cmdClass;
        frame.cmd = (byte) cmd;
        frame.data = data;
        return frame;
    }
}
