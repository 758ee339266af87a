/*
 * Holds one process-wide search state: a single polling thread, the slot monitors it drives and
 * the listeners to notify. start() creates a monitor per requested slot and starts the thread if
 * none is running. The thread runs each monitor's window in priority order, contactless first. The
 * first monitor that reports a card stops the search, and every other monitor is closed. The
 * Felica, single-type, extended type B, raw-data and external-reader settings are copied into each monitor when it
 * is created, so they must be set before start().
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.os.SystemClock;

import com.dorvovan.common.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 寻卡管理单例，按卡槽创建监控器并在监控线程中轮询；
 */
class SearchCard {
    private static SearchCard sInstance;
    private static final String TAG = "SearchCard";

    private SearchCard() {
    }

    public static SearchCard getInstance() {
        synchronized (SearchCard.class) {
            if (sInstance == null) {
                sInstance = new SearchCard();
            }
        }
        return sInstance;
    }

    private MonitorThread mThread;
    //监控器返回结果给监控者
    private MonitorObserver mObserver = new MonitorObserver();
    /**
     * Copy-on-write lets the polling thread iterate while start() adds monitors under the class
     * lock.
     */
    private List<Monitor> mAllSlotMonitor = new CopyOnWriteArrayList<Monitor>();
    /**
     * A set, so a listener passed for several slots is notified only once on timeout.
     */
    private HashSet<OnCardInfoListener> mAllSlotListener = new HashSet<OnCardInfoListener>();
    private ComparatorRfPriority mComparatorRfPriority = new ComparatorRfPriority();
    private ExternalReader mExternalReader = null;

    private boolean mSupportFelica;//是否支持felica
    private byte[] mFelicaSystemCode;//felica系统码
    private byte[] mFelicaRequestCode;//felica请求码
    //POWERON RFCARD
    protected int rfPowerOnTime = 0;
    //POWEROFF RFCARD
    protected int rfPowerOffTime = 0;
    private RfCardTypeEnum readOnlyOneCardType;
    private CardTypeBExtendedEntity mCardTypeBExtended;
    private boolean mMagReaderRawData;

    /**
     * 设置磁条读卡器原始数据标志
     *
     * @param flag 原始数据标志
     */
    void setMagReaderRawData(boolean flag) {
        mMagReaderRawData = flag;
    }

    void setExternalReader(ExternalReader reader) {
        mExternalReader = reader;
    }

    /**
     * 开始寻卡
     *
     * @param slotTypes       寻卡的卡槽
     * @param readCardTimeout 寻卡超时时间（秒），不大于0时不超时
     * @param listener        寻卡结果监听
     */
    public void start(HashSet<CardSlotTypeEnum> slotTypes, int readCardTimeout, OnCardInfoListener listener) {
        synchronized (SearchCard.class) {
            if (mThread == null) {
                // The timeout clock starts when the thread is created; later start() calls add
                // monitors but keep that clock and timeout.
                mThread = new MonitorThread(readCardTimeout);
                mThread.start();
            } else {
                LogUtils.warn("寻卡线程已开启");
            }
            for (CardSlotTypeEnum slotType : slotTypes) {
                mAllSlotListener.add(listener);
                mAllSlotMonitor.add(SlotMonitorFactory.create(mObserver, slotType, listener, mExternalReader, mSupportFelica, mFelicaSystemCode, mFelicaRequestCode, readOnlyOneCardType, mCardTypeBExtended, mMagReaderRawData));
            }
        }
    }

    /**
     * 停止寻卡
     */

    public void stop() {
        // Dropped so the next start() builds monitors for the built-in reader unless a reader is
        // set again.
        mExternalReader = null;
        stopExcept(null);
    }

    /**
     * Also called from the polling thread. It only sets the stop flag, so the thread exits after
     * the current monitor's run() returns.
     */
    private void stopExcept(Monitor exceptMonitor) {
        synchronized (SearchCard.class) {
            if (mThread != null) {
                mThread.doStop();
                mThread = null;
            }
            // The excluded monitor, the one that found a card, is left open so its card stays
            // powered.
            closeSlotExcept(exceptMonitor);
            mAllSlotListener.clear();
            mAllSlotMonitor.clear();
        }
    }

    private void closeSlotExcept(Monitor exceptMonitor) {
        for (Monitor monitor : this.mAllSlotMonitor) {
            if (exceptMonitor != null && monitor.equals(exceptMonitor)) {
                continue;
            }
            monitor.close();
        }
    }

    private class MonitorThread extends Thread {
        private volatile boolean mStopFlag = false;
        //超时时间
        private int mTimeout;
        //当前时间
        private final long mStartTime;
        private List<Monitor> monitorListCopy;

        MonitorThread(int timeout) {
            mTimeout = timeout;
            mStartTime = System.currentTimeMillis();
            monitorListCopy = new ArrayList<Monitor>();
        }

        void doStop() {
            this.mStopFlag = true;
        }

        @Override
        public void run() {
            LogUtils.debug("寻卡线程开启");
            while (!this.mStopFlag) {
                // The sorted snapshot is rebuilt whenever the monitor count differs, which picks
                // up monitors added by a later start().
                if (monitorListCopy.size() != mAllSlotMonitor.size()) {
                    monitorListCopy.clear();
                    monitorListCopy.addAll(mAllSlotMonitor);
                    // Sorting by ComparatorRfPriority puts contactless, then chip, then
                    // magnetic-stripe monitors first. Collections.sort is stable, so equal
                    // priorities keep their insertion order.
                    Collections.sort(monitorListCopy, mComparatorRfPriority);
                }
                for (Monitor monitor : monitorListCopy) {
                    monitor.run();
                    // A monitor that reported a card has already called stopExcept() from inside
                    // run(), so the thread ends here without running the rest.
                    if (this.mStopFlag) {
                        monitorListCopy.clear();
                        return;
                    }
                }

                SystemClock.sleep(10);

                //判断是否超时
                if ((mTimeout > 0) && ((System.currentTimeMillis() - mStartTime) > (mTimeout * 1000))) {
                    monitorListCopy.clear();
                    notifyAllListenerTimeout();
                    return;
                }

            }
        }

        private void notifyAllListenerTimeout() {
            LogUtils.debug("寻卡超时");
            // The listeners are copied first because stop() clears the set; each one then receives
            // code -3 with no card info. A thread already stopped leaves a newer search alone.
            HashSet<OnCardInfoListener> slotListener;
            synchronized (SearchCard.class) {
                if (this.mStopFlag) {
                    return;
                }
                slotListener = new HashSet<OnCardInfoListener>(mAllSlotListener);
                SearchCard.this.stop();
            }
            for (OnCardInfoListener listener : slotListener) {
                listener.onCardInfo(-3, null);
            }
        }

    }

    private class MonitorObserver implements SlotMonitorListener {

        @Override
        public void onResult(Monitor monitor, SlotResult result) {
            LogUtils.debug("收到寻卡结果");
            // Taking the class lock makes this report and the stop atomic against start() and
            // stop(); the listener is called while the lock is still held.
            synchronized (SearchCard.class) {
                LogUtils.debug("关闭其它卡槽");
                stopExcept(monitor);
                result.getListener().onCardInfo(result.getRetCode(), result.getCardInfoEntity());
            }
        }

    }

    static class ComparatorRfPriority implements Comparator<Monitor> {
        @Override
        public int compare(Monitor lhs, Monitor rhs) {
            return Integer.compare(priority(lhs), priority(rhs));
        }

        //非接卡槽优先，其次IC卡槽，再次磁条卡槽
        private static int priority(Monitor monitor) {
            if (monitor instanceof RfSlotMonitor) {
                return 1;
            }
            if (monitor instanceof IccSlotMonitor) {
                return 2;
            }
            if (monitor instanceof MscSlotMonitor) {
                return 3;
            }
            return 4;
        }
    }

    /**
     * 设置felica系统码，在寻卡前设置
     *
     * @param systemCodes 系统码
     */
    void setFelicaSystemCode(byte[] systemCodes) {
        this.mFelicaSystemCode = systemCodes;
    }

    /**
     * 是否打开felica支持
     *
     * @param isOpen true：打开felica支持；false：关闭felica支持
     */
    void setSupportFelica(boolean isOpen) {
        this.mSupportFelica = isOpen;
    }

    /**
     * 设置felica请求码，在寻卡前设置
     *
     * @param requestCode 请求码
     */
    void setFelicaRequestCode(byte[] requestCode) {
        this.mFelicaRequestCode = requestCode;
    }

    /**
     * 设置寻卡的卡类型
     *
     * @param rfCardTypeEnum 卡类型
     */
    void setReadOnlyOneCardType(RfCardTypeEnum rfCardTypeEnum) {
        this.readOnlyOneCardType = rfCardTypeEnum;
    }

    void setCardTypeBExtended(CardTypeBExtendedEntity cardTypeBExtended) {
        this.mCardTypeBExtended = cardTypeBExtended;
    }


}
