/*
 * An external device driven over a CommInterface.
 */
package com.dorvovan.external.device;

import com.dorvovan.external.comm.CommInterface;

public interface Device {

    /** Opens the device over the channel; 0 on success. */
    int open(CommInterface commInterface);

    void close();

    boolean isDeviceClosed();
}
