/*
 * Result of an asynchronous signature pad command.
 */
package com.dorvovan.external.protocol;

public interface OnFrameListener {

    /**
     * @param ret  0 on success, -1 error, -3 timeout, -6 cancelled on the device
     * @param data the reply data, null on failure
     */
    void onCommResult(int ret, byte[] data);
}
