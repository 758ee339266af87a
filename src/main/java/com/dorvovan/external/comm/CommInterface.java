/*
 * A byte channel to an external device (serial port, USB CDC, ...) as the framers use it.
 */
package com.dorvovan.external.comm;

public interface CommInterface {

    /** Opens the channel; 0 on success. */
    int commOpen();

    /** Writes len bytes of data; returns the number of bytes written, negative on error. */
    int commWrite(byte[] data, int len);

    /**
     * Reads up to len bytes into data; returns the number of bytes read, 0 when nothing has
     * arrived yet, -1 on error.
     */
    int commRead(byte[] data, int len);

    /** Discards pending input and output. */
    void commClearBuffer();

    void commClose();
}
