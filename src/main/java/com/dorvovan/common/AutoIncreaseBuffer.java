/*
 * A byte buffer that grows as bytes are appended.
 */
package com.dorvovan.common;

import java.util.Arrays;

public class AutoIncreaseBuffer {

    private byte[] buffer;
    private int size;

    public AutoIncreaseBuffer(int initialSize) {
        buffer = new byte[Math.max(initialSize, 1)];
    }

    public void append(byte[] data) {
        if (size + data.length > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + data.length));
        }
        System.arraycopy(data, 0, buffer, size, data.length);
        size += data.length;
    }

    public void reset() {
        size = 0;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, size);
    }
}
