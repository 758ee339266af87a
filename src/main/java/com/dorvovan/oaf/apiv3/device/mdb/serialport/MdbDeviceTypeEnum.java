/*
 * The peripheral the terminal acts as in slave mode.
 */
package com.dorvovan.oaf.apiv3.device.mdb.serialport;

public enum MdbDeviceTypeEnum {

    CASHLESS_DEVICE_1,
    CASHLESS_DEVICE_2,
    COIN_CHANGER,
    BILL_VALIDATOR
}
