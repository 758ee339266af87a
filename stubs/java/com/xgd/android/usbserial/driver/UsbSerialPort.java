/*
 * Stand-in for the USB serial driver library's UsbSerialPort: one serial port of a USB device.
 */
package com.xgd.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Sends the first len bytes of data; returns the number sent. */
    int write(byte[] data, int len) throws IOException;

    /** Takes at most len bytes that have arrived: their count, 0 when none has. */
    int read(byte[] data, int len) throws IOException;

    boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException;

    void close() throws IOException;
}
