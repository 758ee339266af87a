/*
 * Receives the frames a Subject has read from its channel.
 */
package com.dorvovan.external.comm;

public interface Observer {

    /** One complete frame as received. */
    void notify(byte[] msg);
}
