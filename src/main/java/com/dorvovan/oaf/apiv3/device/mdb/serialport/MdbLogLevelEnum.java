/*
 * Log level of the MDB firmware; the ordinal is the code sent to it.
 */
package com.dorvovan.oaf.apiv3.device.mdb.serialport;

public enum MdbLogLevelEnum {

    MDB_LOG_LEVEL_OFF,
    MDB_LOG_LEVEL_ERROR,
    MDB_LOG_LEVEL_INFO,
    MDB_LOG_LEVEL_DEBUG
}
