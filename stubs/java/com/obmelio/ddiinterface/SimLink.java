/*
 * Part of the simulated terminal that stands in for one of its wires (a serial port, the MDB bus
 * or a USB CDC device's serial port): a TCP connection to the peer named "127.0.0.1:<tcp port>" in the ddi.sim file. Reads
 * never wait longer than a millisecond, like reads of a UART's receive buffer.
 */
package com.obmelio.ddiinterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SimLink {

    private static final int CONNECT_TIMEOUT_MS = 2000;

    private final Socket mSocket;
    private final InputStream mIn;
    private final OutputStream mOut;

    private SimLink(Socket socket) throws IOException {
        mSocket = socket;
        mIn = socket.getInputStream();
        mOut = socket.getOutputStream();
    }

    /** A link to the peer at "host:port", or null when none is named or it cannot be reached. */
    public static SimLink open(String address) {
        if (address == null || address.lastIndexOf(':') < 0) {
            return null;
        }
        int colon = address.lastIndexOf(':');
        Socket socket = new Socket();
        try {
            int port = Integer.parseInt(address.substring(colon + 1).trim());
            socket.connect(new InetSocketAddress(address.substring(0, colon).trim(), port), CONNECT_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(1);
            return new SimLink(socket);
        } catch (IOException | IllegalArgumentException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    /** Sends the bytes; false when the peer is gone. */
    public boolean write(byte[] data, int off, int len) {
        try {
            mOut.write(data, off, len);
            mOut.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Takes at most len bytes that have arrived: their count, 0 for none, -1 when the peer closed. */
    public int read(byte[] buf, int off, int len) {
        if (len <= 0) {
            return 0;
        }
        try {
            int n = mIn.read(buf, off, len);
            return n < 0 ? -1 : n;
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Drops whatever has arrived and not been read. */
    public void clear() {
        byte[] skip = new byte[256];
        while (read(skip, 0, skip.length) > 0) {
            // keep dropping
        }
    }

    public void close() {
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
    }
}
