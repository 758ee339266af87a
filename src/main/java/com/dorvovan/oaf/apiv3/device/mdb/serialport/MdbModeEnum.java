/*
 * Role of the terminal on the MDB bus: master (vending machine controller) or slave (peripheral).
 */
package com.dorvovan.oaf.apiv3.device.mdb.serialport;

public enum MdbModeEnum {

    MDB_MODE_MASTER,
    MDB_MODE_SLAVE
}
