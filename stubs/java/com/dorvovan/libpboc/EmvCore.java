/*
 * Stand-in for the EMV kernel's EmvCore (a native library on the real terminal): the process-wide
 * kernel object. It keeps only the offline PIN cipher an external PIN pad hands over, with
 * the random the pad used, for the kernel's offline PIN step.
 */
package com.dorvovan.libpboc;

public class EmvCore {

    private static final EmvCore INSTANCE = new EmvCore();

    private byte[] mOfflinePinRandom;
    private byte[] mOfflinePinCipher;

    private EmvCore() {
    }

    public static EmvCore getInstance() {
        return INSTANCE;
    }

    /** Keeps the random sent to the PIN pad and the offline PIN cipher it answered with. */
    public synchronized void setEmvOfflineCipher(byte[] rand, byte[] cipher) {
        mOfflinePinRandom = rand == null ? null : rand.clone();
        mOfflinePinCipher = cipher == null ? null : cipher.clone();
    }
}
