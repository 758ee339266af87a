/*
 * Wraps a USB CDC serial device in a CommInterface whose calls share one driver port and one
 * device connection, both held by the returned object. commOpen must succeed first; before that
 * and after commClose, read and write return -1. Line settings are static, shared by every
 * interface made here, and applied only inside commOpen, so setParameters affects later opens
 * only.
 */
package com.dorvovan.external.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.xgd.android.usbserial.driver.UsbSerialDriver;
import com.xgd.android.usbserial.driver.UsbSerialPort;
import com.xgd.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DeviceHelper {
    private static int mBaudRate = 115200;
    private static int mDataBits = 8;
    private static int mStopBits = 1;
    private static int mParity = 0;

    /**
     * Returns null for a null context; nothing is opened until commOpen is called, and vid/pid
     * only choose among several drivers.
     */
    public static CommInterface getUsbCdc(final Context context, final int vid, final int pid) {
        if (context == null) {
            return null;
        }

        CommInterface comm = new CommInterface() {
            UsbSerialPort   port;
            private UsbDeviceConnection connection = null;

            // Returns 0 on success and -1 when no driver is found, the device cannot be opened, or
            // the port fails to open or configure.
            @Override
            public int commOpen() {
                UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (null != manager) {
                    manager.getDeviceList();
                }
                List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
                LogUtils.error("availableDrivers size = {}", availableDrivers.size());

                if (availableDrivers.isEmpty()) {
                    return -1;
                }

                //default to the first driver
                UsbSerialDriver driver = availableDrivers.get(0);

                UsbDevice usbDevice = driver.getDevice();
                // find the corresponding device as input
                if (availableDrivers.size() >1) {
                    for (int i = 0; i < availableDrivers.size(); i++) {
                        int sPid = availableDrivers.get(i).getDevice().getProductId();
                        int sVid = availableDrivers.get(i).getDevice().getVendorId();
                        LogUtils.error(String.format(Locale.US,"PID = %04X， VID = %04X", sPid, sVid));
                        if (sPid == pid && sVid == vid) {
                            driver = availableDrivers.get(i);
                            usbDevice = driver.getDevice();
                            break;
                        }
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    connection = manager.openDevice(usbDevice);
                } else {
                    connection = manager.openDevice(driver.getDevice());
                }

                if (connection == null) {
                    LogUtils.error("connection null");
                    return -1;
                }

                LogUtils.error("port size = {}", driver.getPorts().size());
                // Only the chosen driver's first port is used.
                port = driver.getPorts().get(0);

                try {
                    port.open(connection);
                    port.setParameters(mBaudRate, mDataBits, mStopBits, mParity);
                } catch (IOException | NullPointerException e) {
                    LogUtils.error("a null object reference");
                    connection.close();
                    return -1;
                }

                return 0;
            }

            @Override
            public int commWrite(byte[] data, int len) {
                // ret never changes, so success reports the whole len as written.
                int ret = 0;
                try {
                    // Before a successful commOpen, port is null; the NullPointerException is
                    // caught and reported as -1.
                    port.write(data, len);
                } catch (IOException | NullPointerException e) {
                    LogUtils.error("commWrite(byte[], int)' on a null object reference");
                    return -1;
                }

                if (ret == 0) {
                    ret = len;
                }

                return ret;
            }

            @Override
            public int commRead(byte[] data, int len) {
                try {
                    // Returns the driver's count, which may be 0; bytes are logged in hex only
                    // when it is positive.
                    int ret = port.read(data, len);
                    if (ret > 0) {
                        LogUtils.error("usb read ret = {} data = {}", ret, ByteUtils.byteArray2HexString(Arrays.copyOf(data, ret)));
                    }
                    return ret;
                } catch (IOException | NullPointerException e) {
                    LogUtils.error("commRead(byte[], int)' on a null object reference");
                    return -1;
                }
            }

            @Override
            public void commClearBuffer() {
                if (null == port) {
                    return;
                }
                try {
                    // Clears both hardware buffers; a driver that cannot do this throws
                    // UnsupportedOperationException, which is logged and ignored.
                    port.purgeHwBuffers(true, true);
                } catch (IOException | NullPointerException | UnsupportedOperationException e) {
                    LogUtils.error("commClearBuffer()' on a null object reference");
                }
            }

            @Override
            public void commClose() {
                // Does nothing unless both a connection and a port are held.
                if (null == connection) {
                    return;
                }
                if (null == port) {
                    return;
                }

                try {
                    // The port closes before the connection it was opened on.
                    port.close();
                    connection.close();
                } catch (IOException | NullPointerException e) {
                    LogUtils.error("commClose()' on a null object reference");
                }

                // Clearing both makes a repeated close a no-op and makes read and write fail with
                // -1 until commOpen runs again.
                port = null;
                connection = null;
            }
        };

        return comm;
    }

    /**
     * No range checks; the values reach a port only on its next commOpen.
     */
    public static void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        mBaudRate = baudRate;
        mDataBits = dataBits;
        mStopBits = stopBits;
        mParity = parity;
    }
}
