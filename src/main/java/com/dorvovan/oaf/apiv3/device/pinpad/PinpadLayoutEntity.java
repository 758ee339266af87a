/*
 * Describes an on-screen keypad for setPinpadLayout and the related layout methods: a position
 * code and the rectangle of each key (left, top, right, bottom).
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public class PinpadLayoutEntity {
    private final int position;
    private final int[] keys;

    public PinpadLayoutEntity(int position, int[] keys) {
        this.position = position;
        this.keys = keys;
    }

    public int getPosition() {
        return position;
    }

    public int[] getKeys() {
        return keys;
    }
}
