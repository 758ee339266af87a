/*
 * Watches the first IC card slot through Ddi. The constructor closes and reopens the slot, each
 * run call reads its status, and close releases it. A status above 1 counts as a card present, and
 * the observer is then given a SlotResult with code 0 that marks the card as ICC in slot ICC1.
 * Because mCardInfo is reused, every run that sees the card reports the same object again.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

/**
 * \~chinese IC卡感应器
 * \~english IC Card Induction
 */
class IccSlotMonitor implements Monitor {
    private final SlotMonitorListener mObserver;
    private final CardInfoEntity mCardInfo;
    private OnCardInfoListener mListener;

    private final int mFactSlotNo;

    IccSlotMonitor(SlotMonitorListener observer,
                          OnCardInfoListener listener) {
        mListener = listener;
        mFactSlotNo = CardUtils.getFactSlotNo(CardSlotTypeEnum.ICC1);
        mCardInfo = new CardInfoEntity();

        // The slot is closed before it is opened so that the open always starts from a closed
        // slot.
        int ret = Ddi.ddi_iccpsam_close(mFactSlotNo);
        LogUtils.debug("=====IccSlotMonitor===== ddi_iccpsam_close ret, {}", ret);
        ret = Ddi.ddi_iccpsam_open(mFactSlotNo);
        LogUtils.debug("=====IccSlotMonitor===== ddi_iccpsam_open ret, {}", ret);

        mObserver = observer;
        LogUtils.debug("开启IC卡槽寻卡");
    }

    @Override
    public void run() {
        if (Ddi.ddi_iccpsam_get_status(mFactSlotNo) > 1) {
            mCardInfo.cardExistslot = CardSlotTypeEnum.ICC1;
            mCardInfo.isICC = true;

            mObserver.onResult(this, new SlotResult(0, mCardInfo, mListener));
        }
    }

    @Override
    public void close() {
        LogUtils.debug("IC卡糟关闭");
        int ret = Ddi.ddi_iccpsam_close(mFactSlotNo);
        LogUtils.debug("=====IccSlotMonitor===== ddi_iccpsam_close ret, {}", ret);
    }
}
