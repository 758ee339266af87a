/*
 * Receives the outcome of ReadCardUtils.searchCard: card data on success, or a timeout.
 */
package com.dorvovan.apiv3demo;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;

public interface OnSearchCardListener {
    void onSuccess(int retCode, CardInfoEntity cardInfoEntity);
    void onTimeOut();
}
