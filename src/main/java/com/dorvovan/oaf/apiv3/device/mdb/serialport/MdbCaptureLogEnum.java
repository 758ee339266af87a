/*
 * Whether the MDB firmware captures the bus traffic in its log; the ordinal is the code sent to it.
 */
package com.dorvovan.oaf.apiv3.device.mdb.serialport;

public enum MdbCaptureLogEnum {

    MDB_CAPTURE_LOG_OFF,
    MDB_CAPTURE_LOG_ON
}
