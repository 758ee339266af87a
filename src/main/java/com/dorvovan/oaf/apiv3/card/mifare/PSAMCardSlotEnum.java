/*
 * The PSAM slots, with the physical slot number the driver uses.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public enum PSAMCardSlotEnum {
    PSAM1(1),
    PSAM2(2),
    PSAM3(3),
    PSAM4(4);

    private final int slot;

    PSAMCardSlotEnum(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }
}
