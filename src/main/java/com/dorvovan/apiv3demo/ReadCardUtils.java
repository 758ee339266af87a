/*
 * Starts one card search across the chip, contactless and magnetic-stripe slots. It then forwards
 * only success and timeout results to the caller's OnSearchCardListener. The reader's own listener
 * receives every result and filters them before anything reaches the caller.
 */
package com.dorvovan.apiv3demo;

import com.dorvovan.apiv3demo.mdb.MdbEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.OnCardInfoListener;

import java.util.HashSet;

public class ReadCardUtils {

    public static void searchCard(CardReader cardReader, OnSearchCardListener onSearchCardListener) {

        // When MdbEntity reports always-idle, no search starts and the listener is never called.
        if (MdbEntity.getInstance().isAlwaysIdle()) {
            return;
        }

        HashSet<CardSlotTypeEnum> cardSlotTypeEnums = new HashSet<>();
        cardSlotTypeEnums.add(CardSlotTypeEnum.ICC1);
        cardSlotTypeEnums.add(CardSlotTypeEnum.RF);
        cardSlotTypeEnums.add(CardSlotTypeEnum.SWIPE);

        // The second argument, 10, is the search timeout passed to the reader; results arrive
        // through the anonymous OnCardInfoListener.
        cardReader.searchCard(cardSlotTypeEnums, 10, new OnCardInfoListener() {

            @Override
            public void onCardInfo(int retCode, CardInfoEntity cardInfoEntity) {

                // Only retCode 0 and -3 reach the caller; any other code is dropped, as are the
                // swipe-error and multiple-card callbacks below, which leaves the caller with no
                // callback at all.
                switch (retCode) {
                    case 0: // 成功
                        onSearchCardListener.onSuccess(retCode, cardInfoEntity);
                        break;
                    case -3: // 超时
                        onSearchCardListener.onTimeOut();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSwipeIncorrect() {
            }

            @Override
            public void onMultipleCards() {
            }
        });
    }

}
