/*
 * Polls the magnetic stripe reader through Ddi, one read attempt per run call. On a swipe it fills
 * a CardInfoEntity with the trimmed track text and, unless raw data was requested, the card
 * number, expiry, service code, IC flag and per-track errors. It then closes the reader and hands
 * the observer a SlotResult. Code -40 passes card handling to P2PEUtils, and code -8 only tells
 * the listener the swipe was bad. Every other result is ignored, so the reader stays open for the
 * next poll.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.P2PEUtils;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

class MscSlotMonitor implements Monitor {

    /**
     * Static, so every instance shares it, and the value given to the latest constructor applies
     * to all runs.
     */
    private static Boolean mMagReaderRawData;
    private final SlotMonitorListener mObserver;
    private final OnCardInfoListener mListener;
    private final CardInfoEntity mCardInfo;

    MscSlotMonitor(SlotMonitorListener observer,
                          OnCardInfoListener listener, boolean magReaderRawData) {
        mListener = listener;
        mCardInfo = new CardInfoEntity();

        // The reader is closed, reopened and cleared, so polling begins with no leftover swipe
        // data.
        Ddi.ddi_mag_close();
        Ddi.ddi_mag_open();
        Ddi.ddi_mag_clear();

        mMagReaderRawData = magReaderRawData;
        mObserver = observer;
        LogUtils.debug("开启磁条卡槽寻卡");
    }

    @Override
    public void run() {
        byte[] t1 = new byte[512];
        byte[] t2 = new byte[512];
        byte[] t3 = new byte[512];

        // result packs four status bytes: bits 24-31 overall, 16-23 track 1, 8-15 track 2, 0-7
        // track 3. For example, 0x00000300 gives tk2Info = 3 and zero for the rest.
        int result = Ddi.ddi_mag_read(t1, t2, t3);
        LogUtils.debug("ddi_mag_read return result:{}", result);

        byte tk3Info = (byte) (result & 0xFF);
        byte tk2Info = (byte) ((result >> 8) & 0xFF);
        byte tk1Info = (byte) ((result >> 16) & 0xFF);

        // A small negative code such as -8 (0xFFFFFFF8) has a top byte of 0xFF, so retInfo is -1.
        // The swipe test below therefore turns down plain error codes.
        byte retInfo = (byte) ((result >> 24) & 0xFF);

        // With P2PE active and data returned, the fresh entity from P2PEUtils is reported with
        // code 0. Every other outcome reports mCardInfo with -5999. The reader is closed on both
        // paths.
        if (result == -40) {
            LogUtils.debug("ddi_mag_read return P2PE");
            if (P2PEUtils.isP2PEMode()) {
                LogUtils.debug("Start Mag-stripe P2PE Process");
                CardInfoEntity cardInfoEntity = P2PEUtils.processP2PEGetCardData(P2PECardEntryModeEnum.MODE_MSR, null);
                if (cardInfoEntity != null) {
                    close();
                    mObserver.onResult(this, new SlotResult(0, cardInfoEntity, mListener));
                    return;
                } else {
                    LogUtils.debug("================P2PE process failed=================");
                }
            } else {
                LogUtils.debug("================Do not support P2PE=================");
            }
            close();
            mObserver.onResult(this, new SlotResult(-5999, mCardInfo, mListener));
            return;
        } else if (result == -8) {

            // The reader is not closed here, so the next run can pick up a retried swipe.
            if (mListener != null)
                mListener.onSwipeIncorrect();
        } else if (retInfo != -1 || ((result == -41 || result == -16) && P2PEUtils.isP2PEMode())) {
            mCardInfo.cardExistslot = CardSlotTypeEnum.SWIPE;

            if (P2PEUtils.isP2PEMode()) {
                if (result == -41) {
                    LogUtils.debug("================Cardbin or APP whitelist=================");
                    // Clearing the status bytes means -41 never produces track error enums.
                    tk1Info = tk2Info = tk3Info = 0;

                    if (result == -41) {
                        LogUtils.debug("================PAN in Cardbin file=================");
                        mCardInfo.setInCardBin(true);
                    }
                }

                boolean isAppInWhitelist = P2PEUtils.isAppInWhitelist();
                if (isAppInWhitelist) {
                    LogUtils.debug("================App in Whitelist=================");
                    mCardInfo.setAppInSredWhiteList(true);
                }
            }

            // Each track buffer is cut at its first zero byte. An empty track leaves its field
            // untouched.
            int i = 0;
            while (i < t1.length && t1[i] != 0) {
                i++;
            }
            if (i > 0) {
                t1 = Arrays.copyOfRange(t1, 0, i);
                mCardInfo.tk1 = ByteUtils.asciiByteArray2String(t1);
            }

            i = 0;
            while (i < t2.length && t2[i] != 0) {
                i++;
            }
            if (i > 0) {
                t2 = Arrays.copyOfRange(t2, 0, i);
                mCardInfo.tk2 = ByteUtils.asciiByteArray2String(t2);
            }

            i = 0;
            while (i < t3.length && t3[i] != 0) {
                i++;
            }
            if (i > 0) {
                t3 = Arrays.copyOfRange(t3, 0, i);
                mCardInfo.tk3 = ByteUtils.asciiByteArray2String(t3);
            }

            // In raw mode no parsing or error mapping happens here, so no error enums are set on
            // this path.
            if (!mMagReaderRawData) {
                // 解析卡号
                if (mCardInfo.getTk2() != null && mCardInfo.getTk2().length() > 13) {
                    // The card number is the track-2 text before '=', or else before a 'D' in
                    // either case. This is done only when track 2 is longer than 13 characters.
                    // For example, "1234567890123456=2512" gives a 16-digit number.
                    int idx = mCardInfo.getTk2().indexOf("=");
                    if (idx > 0) {
                        mCardInfo.cardNo = mCardInfo.getTk2().substring(0, idx);
                    } else {
                        idx = mCardInfo.getTk2().toUpperCase().indexOf("D");
                        if (idx > 0) {
                            mCardInfo.cardNo = mCardInfo.getTk2().substring(0, idx);
                        }
                    }
                }

                // Expiry, service code and the IC flag come from track 2. Without track 2, only
                // the IC flag is taken from track 3.
                if (!TextUtils.isEmpty(mCardInfo.getTk2())) {
                    mCardInfo.expiredDate = TrackUtils.getExpiredDate(mCardInfo.getTk2());
                    mCardInfo.serviceCode = TrackUtils.getServiceCode(mCardInfo.getTk2());
                    mCardInfo.isICC = TrackUtils.isMagWithIC(mCardInfo.getTk2());
                } else if (!TextUtils.isEmpty(mCardInfo.getTk3())) {
                    mCardInfo.isICC = TrackUtils.isMagWithIC(mCardInfo.getTk3());
                }

                // Status byte 1 maps to read error, 3 to parity, 4 to LRC and 5 to no stripe; any
                // other nonzero value maps to other error. Tracks 2 and 3 use the same mapping.
                if (tk1Info != 0) {
                    switch (tk1Info) {
                        case 1:
                            mCardInfo.tk1ErrInfo = TrackErrorEnum.READ_ERROR;
                            break;
                        case 3:
                            mCardInfo.tk1ErrInfo = TrackErrorEnum.PARITY_ERROR;
                            break;
                        case 4:
                            mCardInfo.tk1ErrInfo = TrackErrorEnum.LRC_ERROR;
                            break;
                        case 5:
                            mCardInfo.tk1ErrInfo = TrackErrorEnum.NO_STRIPE;
                            break;
                        default:
                            mCardInfo.tk1ErrInfo = TrackErrorEnum.OTHER_ERROR;
                            break;
                    }
                }

                if (tk2Info != 0) {
                    switch (tk2Info) {
                        case 1:
                            mCardInfo.tk2ErrInfo = TrackErrorEnum.READ_ERROR;
                            break;
                        case 3:
                            mCardInfo.tk2ErrInfo = TrackErrorEnum.PARITY_ERROR;
                            break;
                        case 4:
                            mCardInfo.tk2ErrInfo = TrackErrorEnum.LRC_ERROR;
                            break;
                        case 5:
                            mCardInfo.tk2ErrInfo = TrackErrorEnum.NO_STRIPE;
                            break;
                        default:
                            mCardInfo.tk2ErrInfo = TrackErrorEnum.OTHER_ERROR;
                            break;
                    }
                }

                if (tk3Info != 0) {
                    switch (tk3Info) {
                        case 1:
                            mCardInfo.tk3ErrInfo = TrackErrorEnum.READ_ERROR;
                            break;
                        case 3:
                            mCardInfo.tk3ErrInfo = TrackErrorEnum.PARITY_ERROR;
                            break;
                        case 4:
                            mCardInfo.tk3ErrInfo = TrackErrorEnum.LRC_ERROR;
                            break;
                        case 5:
                            mCardInfo.tk3ErrInfo = TrackErrorEnum.NO_STRIPE;
                            break;
                        default:
                            mCardInfo.tk3ErrInfo = TrackErrorEnum.OTHER_ERROR;
                            break;
                    }
                }
            }

            int retCode;
            // Any error on any track makes the whole swipe -5999, even when the other tracks read
            // cleanly.
            if (mCardInfo.getTk1ErrInfo() == null && mCardInfo.getTk2ErrInfo() == null && mCardInfo.getTk3ErrInfo() == null) {
                retCode = 0;
            } else {
                retCode = -5999;
            }
            // run never reopens the reader, so once a swipe has been reported, further polling
            // needs a new monitor.
            close();
            mObserver.onResult(this, new SlotResult(retCode, mCardInfo, mListener));

        }
    }

    @Override
    public void close() {
        LogUtils.debug("磁条卡槽关闭");

        // Buffered track data is cleared before the reader is closed.
        Ddi.ddi_mag_clear();
        Ddi.ddi_mag_close();
    }
}
