/*
 * Runs host authentication against a SAM in a PSAM slot through the native cards library. It
 * returns the driver's return code together with two 16-byte session key buffers (encryption and
 * MAC), packed into a MifareSamCardEntity.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.libcards.CardsJni;

public class MifareSamCardHandlerImpl implements MifareSamCardHandler {
    private MifareSamCardHandlerImpl() {
    }

    public MifareSamCardHandlerImpl(Context context) {
    }

    @Override
    public MifareSamCardEntity authHostAV2(PSAMCardSlotEnum slotEnum, byte[] samAuthKey, byte keyNo, byte keyVer, byte hostMode) {
        LogUtils.debug("authHostAV2 slotEnum:{} keyNo:{} keyVer:{} hostMode:{}", slotEnum, Integer.toHexString(keyNo), Integer.toHexString(keyVer), Integer.toHexString(hostMode));
        MifareSamCardEntity entity = new MifareSamCardEntity();
        // A missing slot, or a null or empty key, is rejected with result -2 before any native
        // call.
        if (null == slotEnum || null == samAuthKey || samAuthKey.length == 0) {
            entity.setResult(-2);
            return entity;
        }

        try {
            // The native call fills these output buffers, and they are returned whatever code it
            // gives, so callers must check the result before using the keys.
            byte[] sKeyEncrypt = new byte[16];
            byte[] sKeyMac = new byte[16];

            int ret = CardsJni.getInstance().sdkRFMifareSAMAuthHostAV2(slotEnum.getSlot(), samAuthKey, keyNo, keyVer, hostMode, sKeyEncrypt, sKeyMac);
            LogUtils.debug("sdkRFMifareSAM_AuthHostAV2 ret:{}", ret);

            return new MifareSamCardEntity(ret, sKeyEncrypt, sKeyMac);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("authHostAV2 error", e);

            // Native link errors also land here; the entity returned is the one built before the
            // call, with no key buffers.
            return entity;
        }
    }
}
