/*
 * Result of an asynchronous ExternalComm or ElectronicSignComm exchange.
 */
package com.dorvovan.external;

public interface OnFrameListener {

    /**
     * @param ret  0 on success, else the framer's error code (-1 link or frame error, -3 timeout,
     *             -6 cancelled)
     * @param data the reply data, null on failure
     */
    void onCommResult(int ret, byte[] data);
}
