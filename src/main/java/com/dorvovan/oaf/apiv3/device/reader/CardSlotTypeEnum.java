/*
 * The reader's card slots: three chip-card slots, four PSAM slots, the magnetic-stripe head and the
 * contactless field. CardUtils maps the chip and PSAM slots to the driver's physical slot numbers.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public enum CardSlotTypeEnum {
    ICC1,
    ICC2,
    ICC3,
    PSAM1,
    PSAM2,
    PSAM3,
    PSAM4,
    SWIPE,
    RF
}
