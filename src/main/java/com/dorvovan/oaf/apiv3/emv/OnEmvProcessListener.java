/*
 * The steps of an EMV job reported to the caller, on the handler's worker thread. Each request is
 * answered with the matching EmvHandler.onSetXxxResponse call; onFinish ends the job.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;

import java.util.List;

public interface OnEmvProcessListener {

    void onRequestAmount();

    void onSelApp(List<String> appNameList, List<CandidateAppInfoEntity> appInfoList, boolean isFirstSelect);

    void onAfterFinalSelectedApp();

    void onConfirmEcSwitch();

    void onConfirmCardNo(CardInfoEntity cardInfo);

    void onCardHolderInputPin(boolean isOnlinePin, int leftTimes);

    void onCertVerify(String certName, String certInfo);

    void onOnlineProc();

    void onReadCardAgain();

    void onRemoveCard();

    void onFinish(int retCode, EmvProcessResultEntity entity);

    void onPrompt(PromptEnum prompt);
}
