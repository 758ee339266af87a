/*
 * Remembers which card slots hold a powered and activated card, so that the EMV process powers a
 * card on only when the card search has not already done it. A search starts from a clean state.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;

import java.util.EnumSet;
import java.util.Set;

public class PowerOnStatusKeeper {
    private static final PowerOnStatusKeeper sInstance = new PowerOnStatusKeeper();

    private final Set<CardSlotTypeEnum> mPoweredSlots = EnumSet.noneOf(CardSlotTypeEnum.class);

    private PowerOnStatusKeeper() {
    }

    public static PowerOnStatusKeeper getInstance() {
        return sInstance;
    }

    public synchronized void initPowerOnStatus() {
        mPoweredSlots.clear();
    }

    public synchronized void setStatus(CardSlotTypeEnum slot, boolean powerOn) {
        if (powerOn) {
            mPoweredSlots.add(slot);
        } else {
            mPoweredSlots.remove(slot);
        }
    }

    /**
     * A card counts as powered only once it is also activated (ready for commands); a powered card
     * that is not activated is left for the EMV process to activate.
     */
    public synchronized void setStatus(CardSlotTypeEnum slot, boolean powerOn, boolean activated) {
        setStatus(slot, powerOn && activated);
    }

    public synchronized boolean isPowerOn(CardSlotTypeEnum slot) {
        return mPoweredSlots.contains(slot);
    }
}
