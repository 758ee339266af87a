/*
 * What a slot monitor found: the result code, the card and the listener of the search that asked.
 */
package com.dorvovan.oaf.apiv3.device.reader;

class SlotResult {
    private final int mRetCode;
    private final CardInfoEntity mCardInfoEntity;
    private final OnCardInfoListener mListener;

    SlotResult(int retCode, CardInfoEntity cardInfoEntity, OnCardInfoListener listener) {
        mRetCode = retCode;
        mCardInfoEntity = cardInfoEntity;
        mListener = listener;
    }

    int getRetCode() {
        return mRetCode;
    }

    CardInfoEntity getCardInfoEntity() {
        return mCardInfoEntity;
    }

    OnCardInfoListener getListener() {
        return mListener;
    }
}
