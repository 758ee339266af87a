/*
 * Polls the contactless slot for a card, either through the built-in reader driven by Ddi calls or
 * through an external reader reached over the external PIN pad. The constructor prepares the
 * chosen reader, and each run() call is one bounded search window. When a card is found, run()
 * fills the shared CardInfoEntity and reports to the SlotMonitorListener. Otherwise it returns
 * quietly so the caller can call run() again. close() releases the reader and clears the
 * contactless power-on status in PowerOnStatusKeeper.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.os.Build;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.obmelio.ddiinterface.Ddi;

/**
 * 非接卡槽监控器，支持内置非接卡槽和外置读卡器寻卡。
 */
class RfSlotMonitor implements Monitor {
    //定义非接卡是否成功初始化的Flag
    private boolean mIsRfOpen;
    private final SlotMonitorListener mObserver;
    /**
     * One instance is reused for every result this monitor reports.
     */
    private final CardInfoEntity mCardInfo;
    private OnCardInfoListener mListener;
    private ReaderTypeEnum mReaderTypeEnum;
    private ExternalReader mExternalReader;
    private boolean mSupportFelica;
    private byte[] mFelicaSystemCode;
    private byte[] mFelicaRequestCode;
    /**
     * When not null, run() asks the built-in reader to power on only this card type; see
     * rfPowerOnCardType().
     */
    private RfCardTypeEnum readOnlyOneCardType;
    private CardTypeBExtendedEntity mCardTypeBExtended;

    RfSlotMonitor(SlotMonitorListener observer, OnCardInfoListener listener, ExternalReader externalReader, boolean supportFelica, byte[] felicaSystemCode, byte[] felicaRequestCode, RfCardTypeEnum readOnlyCardEnum, CardTypeBExtendedEntity cardTypeBExtended) {
        mIsRfOpen = false;
        mExternalReader = null;
        mReaderTypeEnum = ReaderTypeEnum.INNER;
        this.mListener = listener;
        this.mSupportFelica = supportFelica;
        this.mFelicaSystemCode = felicaSystemCode;
        this.mFelicaRequestCode = felicaRequestCode;
        this.readOnlyOneCardType = readOnlyCardEnum;
        this.mCardTypeBExtended = cardTypeBExtended;
        mCardInfo = new CardInfoEntity();
        mObserver = observer;
        // A non-null external reader switches this monitor to OUTER mode for its whole life; the
        // built-in slot is then never opened.
        if (externalReader != null) {
            mExternalReader = externalReader;
            mReaderTypeEnum = ReaderTypeEnum.OUTER;
            mExternalReader.powerOff();//外置读卡器下电
            LogUtils.debug("开启外置读卡器非接卡槽寻卡");
            ExtPinPad extPinPad = APIProxy.getDeviceEngine(null).getExtPinPad();
            //设置外接模式
            int iRet = extPinPad.extPinPadChangeMode(true);
            LogUtils.debug("设置外设模式结果：{}", iRet);
            // The beep and LED are set only when the mode change returned 0.
            if (0 == iRet) {
                //非接卡感应
                LogUtils.debug("isBeep:{}", CardReaderImpl.isBeep);
                if (CardReaderImpl.isBeep) {
                    extPinPad.beep(true);
                }
                //设置灯光
                extPinPad.setLedLight(true, false, false, false);
            }
        } else {
            LogUtils.debug("======关闭非接卡槽前======");
            // Closing the built-in slot first means the open in run() always starts from a closed
            // slot.
            Ddi.ddi_rf_close();
            LogUtils.debug("======关闭非接卡槽后======");
        }
        LogUtils.debug("开启非接卡槽寻卡");
    }

    @Override
    public void run() {
        long timerForSlot = System.currentTimeMillis();
        // The window is in milliseconds; 0 gives a 100 ms window, and a positive value may be
        // stretched below by the time the open and power-on took.
        int SearchTimeout = SearchCard.getInstance().rfPowerOnTime;
        while (System.currentTimeMillis() - timerForSlot <= (SearchTimeout == 0 ? 100 : SearchTimeout)) {
            if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                byte[] atr = new byte[16];
                //上电
                int powerOnRet = mExternalReader.powerOn(500, atr);
                if (0 != powerOnRet) {
                    continue;
                }
                LogUtils.debug("OUTER PINPAD Start poweron RF card ");
                mExternalReader.active();//激活
                PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true, true);
                // The first ATR byte is used as an index into the ATR itself: atr[0] = 5 takes the
                // type from atr[5], while a negative value or one of 16 or more gives a null card
                // type.
                int atrIndex = atr[0];
                mCardInfo.rfCardType = (atrIndex >= 0 && atrIndex < atr.length) ? CardUtils.getRfCardType(atr[atrIndex]) : null;
                mCardInfo.cardExistslot = CardSlotTypeEnum.RF;
                mCardInfo.isICC = true;
                mObserver.onResult(this, new SlotResult(0, mCardInfo, mListener));
                return;
            } else {
                long start_time = System.currentTimeMillis();
                if (!mIsRfOpen) {
                    LogUtils.debug("=====非接卡槽打开前=====");
                    //初始化
                    int ret = Ddi.ddi_rf_open();
                    LogUtils.debug("=====非接卡槽打开后=====");
                    // Any negative result other than -0x03 is logged and the mode, Felica and
                    // power-on setup is skipped; -0x03 is handled like success.
                    if (ret < 0 && ret != -0x03) {
                        LogUtils.debug("ddi_rf_open ret:{}", ret);
                    } else {

                        byte autoMode = 0;

                        autoMode |= 0x01;
                        int inLen = 1;
                        int[] uiType = new int[1];
                        byte[] outBuff1 = new byte[1];
                        int autoRet = Ddi.ddi_rf_ioctl_for_java(0x10, inLen, new byte[]{autoMode}, uiType, outBuff1);
                        if (autoRet == 0) {
                            LogUtils.debug("底层自动激活成功，自动上电");
                            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true, true);
                        }
                        if (mSupportFelica) {
                            if (mFelicaSystemCode != null) {
                                Ddi.ddi_rf_iotrl_felica_set_syscode(mFelicaSystemCode);
                            }
                            if (mFelicaRequestCode != null) {
                                Ddi.ddi_rf_iotrl_felica_set_reqcode(mFelicaRequestCode[0]);
                            }
                        }

                        // The card-type mask comes from rfPowerOnCardType(), so a fixed single
                        // type narrows the power-on.
                        ret = Ddi.ddi_rf_poweron(rfPowerOnCardType());
                        LogUtils.debug("ddi_rf_poweron ret:{}", ret);
                    }
                    // On every model but this one the slot is marked open even if the open failed,
                    // so later runs do not retry the open.
                    if (!Build.MODEL.equals("G870")) {
                        mIsRfOpen = true;
                    }
                    // Example: with rfPowerOnTime 300, an open that takes 50 ms widens the window
                    // to 350 ms.
                    if (SearchTimeout > 0) {
                        long time_elapsed = System.currentTimeMillis() - start_time;
                        SearchTimeout += time_elapsed;
                        LogUtils.debug("上电耗时：{}  SearchTimeout:{}", time_elapsed, SearchTimeout);
                    }
                }
            }
            int retRF = Ddi.ddi_rf_get_status();
            // Only a status above 1 counts as a card; anything else keeps polling until the window
            // ends.
            if (retRF > 1) {//存在卡
                LogUtils.debug("ddi_rf_get_status result:{}", retRF);
            } else {
                continue;
            }
            // Status 2 tells the listener that several cards are present and keeps polling instead
            // of choosing one.
            if (retRF == 2) {
                if (mListener != null) {
                    mListener.onMultipleCards();
                }
                continue;
            }
            int ret;
            RfCardTypeEnum rfCardType = null;
            switch (retRF) {
                case 3:
                    rfCardType = RfCardTypeEnum.TYPE_A_CPU;
                    break;
                case 4:
                    rfCardType = RfCardTypeEnum.TYPE_B_CPU;
                    break;
                // The default branch handles any status other than 3, 4, 7, 0x601 and 0x602. It
                // reads the SAK byte and maps it through CardUtils, and the type stays null if the
                // read fails.
                default:
                    byte[] sak = new byte[1];
                    ret = Ddi.ddi_rf_ioctl_Sak(sak);
                    LogUtils.error("ddi_rf_ioctl_Sak ret:{}", ret);
                    if (ret == 0) {
                        rfCardType = CardUtils.getRfCardType(sak[0]);
                    }
                    break;
                case 7:
                    rfCardType = RfCardTypeEnum.FELICA;
                    break;
                case CardReaderImpl.PICC_STATUS_MEMB_SRT:
                    rfCardType = RfCardTypeEnum.CARD_TYPE_B_SRT512;
                    break;
                case CardReaderImpl.PICC_STATUS_MEMB_CTICKET:
                    rfCardType = RfCardTypeEnum.CARD_TYPE_B_CTS512;
                    break;
            }
            mCardInfo.rfCardType = rfCardType;
            mCardInfo.cardExistslot = CardSlotTypeEnum.RF;
            mCardInfo.isICC = true;
            // The report comes from inside run(), so the observer runs on the caller's thread
            // before this method returns.
            mObserver.onResult(this, new SlotResult(0, mCardInfo, mListener));
            return;
        }
        // On this model the slot is powered off and closed after every window with no card, so the
        // next run() opens it again.
        if (Build.MODEL.equals("G870")) {
            Ddi.ddi_rf_poweroff();
            LogUtils.debug("非接卡槽关闭");
            Ddi.ddi_rf_close();
            mIsRfOpen = false;
        }
        //公交卡逻辑：下电并关闭非接卡槽后睡眠
        if (SearchCard.getInstance().rfPowerOffTime > 0) {
            LogUtils.debug("公交卡逻辑，非接卡槽关闭，睡眠{}ms", SearchCard.getInstance().rfPowerOffTime);
            Ddi.ddi_rf_poweroff();
            Ddi.ddi_rf_close();
            mIsRfOpen = false;
            try {
                Thread.sleep(SearchCard.getInstance().rfPowerOffTime);
            } catch (InterruptedException e) {
                LogUtils.error("Thread sleep error", e);
            }
        }

    }

    @Override
    public void close() {
        // Cleared before the reader is released, for both reader types.
        PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, false);
        LogUtils.debug("非接卡槽关闭");
        if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
            mExternalReader.powerOff();//外置读卡器下电
        } else {
            Ddi.ddi_rf_remove();
            Ddi.ddi_rf_poweroff();
            Ddi.ddi_rf_close();
        }
    }

    /**
     * Returns 1, 2 or 4 when one of those single types is fixed. Any other fixed type falls
     * through to the mask: 0x01|0x02 = 3 without Felica, or 0x04 with Felica, plus 0x100 for
     * SRT512 and 0x200 for CTS512 extended type B cards when they are enabled.
     */
    private int rfPowerOnCardType() {
        int rfCardType = 0;
        if (readOnlyOneCardType != null) {
            switch (readOnlyOneCardType) {
                case TYPE_A_CPU:
                    return 1;
                case TYPE_B_CPU:
                    return 2;
                case FELICA:
                    return 4;
            }
        }
        if (!mSupportFelica) {
            rfCardType |= 0x01 | 0x02;
        } else {
            rfCardType |= 0x04;
        }
        if (mCardTypeBExtended != null) {
            if (mCardTypeBExtended.isSupportTypeBCardSRT512()) {
                rfCardType |= 0x100;
            }
            if (mCardTypeBExtended.isSupportTypeBCardCTS512()) {
                rfCardType |= 0x200;
            }
        }
        LogUtils.debug("rfPowerOnCardType {}", rfCardType);
        return rfCardType;
    }
}
