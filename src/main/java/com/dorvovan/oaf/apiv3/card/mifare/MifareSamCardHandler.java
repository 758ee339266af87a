/*
 * Mifare SAM AV2 operations on a SAM in a PSAM slot.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public interface MifareSamCardHandler {

    /**
     * Host authentication against the SAM with the given key entry. The entity carries the
     * driver's result code and the encryption and MAC session keys; -2 for bad arguments.
     */
    MifareSamCardEntity authHostAV2(PSAMCardSlotEnum slotEnum, byte[] samAuthKey, byte keyNo, byte keyVer, byte hostMode);
}
