/*
 * A serial port of the terminal: connect with the line settings, send, receive with a timeout and
 * disconnect. Results below 0 are errors.
 */
package com.dorvovan.oaf.apiv3.device.serialport;

public interface SerialPortDriver {

    /** Opens the port with the settings; 0 on success. */
    int connect(SerialCfgEntity serialCfgEntity);

    /** Sends the first len bytes of data; the number of bytes sent. */
    int send(byte[] data, int len);

    /**
     * Waits up to timeout ms for data and reads at most len bytes into buf; the number of bytes
     * read, 0 when nothing arrived in time.
     */
    int recv(byte[] buf, int len, long timeout);

    /** Closes the port; 0 on success. */
    int disconnect();
}
