/*
 * Stand-in for the USB serial driver library's UsbSerialProber, over the simulated terminal: the
 * attached USB CDC devices are those listed in the ddi.sim file, key "usb" = comma-separated
 * "<vid>.<pid>" in hex (e.g. "294A.3101"). Each one's serial port is a TCP connection to the peer
 * named by key "usb.<vid>.<pid>" = "127.0.0.1:<tcp port>".
 */
package com.xgd.android.usbserial.driver;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.obmelio.ddiinterface.Ddi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class UsbSerialProber {

    private static final String TAG = "Ddi";
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** One driver for each USB CDC device listed in the ddi.sim file. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        String list = Ddi.sim("usb");
        if (list == null || list.trim().isEmpty()) {
            return drivers;
        }
        int number = 1;
        for (String id : list.split(",")) {
            String[] ids = id.trim().split("\\.");
            if (ids.length != 2) {
                continue;
            }
            int vid = Integer.parseInt(ids[0], 16);
            int pid = Integer.parseInt(ids[1], 16);
            String name = String.format(Locale.US, "/dev/bus/usb/001/%03d", number++);
            final UsbDevice device = new UsbDevice.Builder(name, vid, pid, UsbConstants.USB_CLASS_COMM, 0, 0,
                    null, null, "1.0", new UsbConfiguration[0], null, false, false, false, false, false)
                    .build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return name;
                        }
                    });
            final String peer = "usb." + id.trim();
            drivers.add(new UsbSerialDriver() {
                private final List<UsbSerialPort> ports = Collections.singletonList(new SimPort(peer));

                @Override
                public UsbDevice getDevice() {
                    return device;
                }

                @Override
                public List<UsbSerialPort> getPorts() {
                    return ports;
                }
            });
        }
        return drivers;
    }

    /** The CDC device's serial port: a TCP connection to the peer named by its ddi.sim key. */
    private static class SimPort implements UsbSerialPort {
        private final String mPeerKey;
        private Socket mSocket;
        private InputStream mIn;
        private OutputStream mOut;

        SimPort(String peerKey) {
            mPeerKey = peerKey;
        }

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (mSocket != null) {
                throw new IOException("already open");
            }
            String address = Ddi.sim(mPeerKey);
            if (connection == null || address == null || address.lastIndexOf(':') < 0) {
                throw new IOException("no device");
            }
            int colon = address.lastIndexOf(':');
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(address.substring(0, colon).trim(),
                        Integer.parseInt(address.substring(colon + 1).trim())), 2000);
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(1);
            } catch (IOException | IllegalArgumentException e) {
                socket.close();
                throw new IOException("cannot reach " + address, e);
            }
            mSocket = socket;
            mIn = socket.getInputStream();
            mOut = socket.getOutputStream();
        }

        @Override
        public synchronized void setParameters(int baudRate, int dataBits, int stopBits, int parity)
                throws IOException {
            if (mSocket == null) {
                throw new IOException("not open");
            }
            Log.i(TAG, mPeerKey + " " + baudRate + " " + dataBits + "NOEMS".charAt(parity) + stopBits);
        }

        @Override
        public synchronized int write(byte[] data, int len) throws IOException {
            if (mSocket == null) {
                throw new IOException("not open");
            }
            int n = Math.min(len, data.length);
            mOut.write(data, 0, n);
            mOut.flush();
            return n;
        }

        @Override
        public synchronized int read(byte[] data, int len) throws IOException {
            if (mSocket == null) {
                throw new IOException("not open");
            }
            try {
                int n = mIn.read(data, 0, Math.min(len, data.length));
                if (n < 0) {
                    throw new IOException("device gone");
                }
                return n;
            } catch (SocketTimeoutException e) {
                return 0;
            }
        }

        @Override
        public synchronized boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers)
                throws IOException {
            if (mSocket == null) {
                throw new IOException("not open");
            }
            if (purgeReadBuffers) {
                byte[] skip = new byte[256];
                while (read(skip, skip.length) > 0) {
                    // keep dropping
                }
            }
            return true;
        }

        @Override
        public synchronized void close() throws IOException {
            if (mSocket == null) {
                throw new IOException("not open");
            }
            mSocket.close();
            mSocket = null;
        }
    }
}
