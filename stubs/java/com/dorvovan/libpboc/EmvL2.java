/*
 * Stand-in for the EMV kernel's EmvL2 (a native library on the real terminal): the process-wide
 * kernel object. So far it keeps only the offline PIN cipher an external PIN pad hands over, with
 * the random the pad used, for the kernel's offline PIN step.
 */
package com.dorvovan.libpboc;

public class EmvL2 {

    private static final EmvL2 INSTANCE = new EmvL2();

    private byte[] mOfflinePinRandom;
    private byte[] mOfflinePinCipher;

    private EmvL2() {
    }

    public static EmvL2 getInstance() {
        return INSTANCE;
    }

    /** Keeps the random sent to the PIN pad and the offline PIN cipher it answered with. */
    public synchronized void setEmvOfflineCipher(byte[] rand, byte[] cipher) {
        mOfflinePinRandom = rand == null ? null : rand.clone();
        mOfflinePinCipher = cipher == null ? null : cipher.clone();
    }
}
