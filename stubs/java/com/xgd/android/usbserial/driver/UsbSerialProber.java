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
import com.obmelio.ddiinterface.SimLink;

import java.io.IOException;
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
        // The usbManager argument is ignored here, unlike the library, which probes the devices
        // that UsbManager reports as attached.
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

    /** The CDC device's serial port: a link to the peer named by its ddi.sim key. */
    private static class SimPort implements UsbSerialPort {
        private final String mPeerKey;
        private SimLink mLink;

        SimPort(String peerKey) {
            mPeerKey = peerKey;
        }

        private SimLink link() throws IOException {
            if (mLink == null) {
                throw new IOException("not open");
            }
            return mLink;
        }

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (mLink != null) {
                throw new IOException("already open");
            }
            // Only whether the connection is null matters here, unlike the library, which claims
            // the device's interfaces through the connection.
            mLink = connection == null ? null : SimLink.open(Ddi.sim(mPeerKey));
            if (mLink == null) {
                throw new IOException("no device at " + mPeerKey);
            }
        }

        @Override
        public synchronized void setParameters(int baudRate, int dataBits, int stopBits, int parity)
                throws IOException {
            // Only checks that the port is open and logs the settings; nothing reaches the peer,
            // unlike the library, which sets the device's line coding.
            link();
            Log.i(TAG, mPeerKey + " " + baudRate + " " + dataBits + "NOEMS".charAt(parity) + stopBits);
        }

        @Override
        public synchronized int write(byte[] data, int len) throws IOException {
            int n = Math.min(len, data.length);
            if (!link().write(data, 0, n)) {
                throw new IOException("device gone");
            }
            return n;
        }

        @Override
        public synchronized int read(byte[] data, int len) throws IOException {
            int n = link().read(data, 0, Math.min(len, data.length));
            if (n < 0) {
                throw new IOException("device gone");
            }
            return n;
        }

        @Override
        public synchronized boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers)
                throws IOException {
            SimLink link = link();
            if (purgeReadBuffers) {
                link.clear();
            }
            return true;
        }

        @Override
        public synchronized void close() throws IOException {
            link().close();
            mLink = null;
        }
    }
}
