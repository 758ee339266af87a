/*
 * Drives a signature pad as a process-wide singleton over a USB CDC device or any given
 * CommInterface. open creates an ElecSignSubject on the opened channel. Each command is sent
 * through a short-lived ElecSignObserver, which stays registered with that subject while a
 * CountDownLatch waits for a reply, so commands need a prior successful open. signature chains a
 * blocking start command, an asynchronous signature request whose result goes to the caller's
 * listener, and a finishing command. cancel and close release waiting threads and stop reception.
 */
package com.dorvovan.external.device;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.ElecSignObserver;
import com.dorvovan.external.comm.ElecSignSubject;
import com.dorvovan.external.protocol.ElecSignFrameData;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 智能自助签名
 */
public class ElecSignDevice implements Device {
    private CommInterface mCommInterface;
    private Context mContext;
    private ElecSignSubject mSubject;
    private Map<String, ElecSignFrameData> mRespList = new HashMap<>();
    private static ElecSignDevice instance = new ElecSignDevice();
    private Thread mThread = null;
    private CommInterface mUsbCdc = null;
    private volatile CountDownLatch mAsyncCountDownLatch = null;


    private ElecSignDevice() {
    }

    public static ElecSignDevice getInstance() {
        return instance;
    }

    /**
     * 打开串口
     */
    public int open(Context context) {
        mContext = context;
        // Once a USB device is open, later calls return 0 without reopening. A failed open resets
        // mUsbCdc, so the next call searches again.
        if (mUsbCdc == null) {
            mUsbCdc = DeviceHelper.getUsbCdc(mContext, 0x294A, 0x3101);
            if (mUsbCdc == null) {
                return -1;
            }
            int ret = open(mUsbCdc);
            if (ret != 0) {
                mUsbCdc = null;
            }
            return ret;
        }
        return 0;
    }

    @Override
    public int open(CommInterface ci) {
        if (ci == null) {
            LogUtils.debug("commInterface null");
            return -2;
        }
        mCommInterface = ci;
        // commClose comes before commOpen so that opening a channel that is already open reopens
        // it. A new subject is created only when commOpen returns 0, and isDeviceClosed depends on
        // that subject.
        mCommInterface.commClose();
        int ret = mCommInterface.commOpen();
        if (ret != 0) {
            LogUtils.debug("commOpen err = {}", ret);
            return ret;
        }
        mRespList.clear();
        mSubject = new ElecSignSubject(mCommInterface);
        return ret;
    }

    public int signature(final String signCode, final int timeout, final OnFrameListener listener) {
        if (isDeviceClosed()) {
            return -1;
        }

        // The device must answer the 0xD0 command with data 0x01 within timeout before the
        // signature request is sent. Any failure code from execCmd is returned unchanged.
        int ret = execCmd((byte)0xD0, new byte[]{0x01}, (byte)0xE0, timeout);
        if (ret != 0) {
            return ret;
        }

        OnFrameListener listen = new OnFrameListener() {
            @Override
            public void onCommResult(int ret, byte[] data) {
                byte[] buf = null;
                if (ret == 0) {
                    // On success the first three bytes of the reply data are skipped, and the rest
                    // goes to the caller.
                    buf = Arrays.copyOfRange(data, 3, data.length);
                }
                // The 0xA3 command is sent whatever the result, waiting at most 10 ms for 0xB3,
                // and its outcome is only logged. The caller's listener then receives the original
                // code.
                int ret1 = execCmd((byte)0xA3, null, (byte)0xB3, 10);
                LogUtils.error("call sign finish {}", ret1);
                listener.onCommResult(ret, buf);
            }
        };

        // getBytes without a charset encodes the code in the platform default charset.
        ElecSignFrameData frameData = initFrameData((byte)0xa2, signCode.getBytes());
        // Returns 0 once the background thread starts. Results arrive through the listener: 0, -1,
        // -3 on timeout, or -6 when 0xC2 is received.
        ret = asyncExecCmd(frameData, (byte)0xb2, listen, timeout);
        if (ret != 0) {
            LogUtils.error("call sign err{}", ret);
        }
        return ret;
    }

    public void cancel() {
        LogUtils.error("Enter cancel");

        LogUtils.error("Enter cancelInput");
        // Releasing the latch wakes the asynchronous waiter, which removes its observer without
        // calling the listener. Removing all observers also stops reception and empties the
        // receive buffer.
        if (mAsyncCountDownLatch != null) {
            mAsyncCountDownLatch.countDown();
            mAsyncCountDownLatch = null;
        }
        if (mSubject != null) {
            mSubject.removeAllObserver();
        }
    }

    private int execCmd(byte cmd, byte[] data, final byte respCmd, int timeOut) {
        // The binary-string form of the expected reply command is the key under which a matching
        // reply is stored.
        final String strCmd = ByteUtils.byte2BinaryString(respCmd);
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        ElecSignObserver observer = new ElecSignObserver(mCommInterface) {
            @Override
            public void notifyMessage(ElecSignFrameData msg) {
                LogUtils.debug(String.format(Locale.UK, "commandId = %02X; resp = %02X", msg.commandId, respCmd));
                // Any delivered message releases the wait, so a reply with a different command
                // still makes execCmd return 0. Only a matching reply is stored.
                countDownLatch.countDown();
                if (msg.commandId == respCmd) {
                    setRespFrame(strCmd, msg);
                } else {
                    LogUtils.debug("resp = {}", respCmd);
                }

            }
        };

        ElecSignFrameData elecSignFrameData = initFrameData(cmd, data);

        int ret = observer.sendData(elecSignFrameData);
        if (ret < 0) {
            LogUtils.debug("sendData err = {}", ret);
            mSubject.removeObserver(observer);
            return -1;
        }

        // Registering the observer starts the subject's receive polling when it is the first one.
        mSubject.registerObserver(observer);
        boolean isReplied = false;
        try {
            // await returns true when a message arrived in time, so false here means timeout or
            // interruption, and both are reported as -3.
            isReplied = countDownLatch.await(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LogUtils.debug(e.getMessage());
        }
        mSubject.removeObserver(observer);
        if (!isReplied || elecSignFrameData == null) {
            LogUtils.debug("time out");
            return -3;
        }
        LogUtils.debug("suc");

        return 0;
    }


    private int asyncExecCmd(final ElecSignFrameData frameData, final byte respCmd, final OnFrameListener onFrameListener, final int timeOut) {
        if (onFrameListener == null) {
            return -2;
        }
        // The latch is kept in a field so that cancel or close can release this wait from another
        // thread; it is made before the thread starts, so a cancel right after this call is not
        // lost. The thread works on its own references, which cancel and close do not clear.
        final CountDownLatch latch = new CountDownLatch(1);
        mAsyncCountDownLatch = latch;
        final CommInterface comm = mCommInterface;
        final ElecSignSubject subject = mSubject;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ElecSignObserver observer = new ElecSignObserver(comm) {
                    @Override
                    public void notifyMessage(ElecSignFrameData msg) {
                        latch.countDown();
                        if (respCmd == msg.commandId) {
                            onFrameListener.onCommResult(0, msg.data);
                        } else if ((byte) 0xC2 == msg.commandId) {
                            onFrameListener.onCommResult(-6, null);
                        } else {
                            onFrameListener.onCommResult(-1, null);
                        }
                    }
                };

                int ret = observer.sendData(frameData);
                if (ret < 0) {
                    LogUtils.debug("sendData err = {}", ret);
                    subject.removeObserver(observer);
                    onFrameListener.onCommResult(-1, null);
                    return;
                }
                subject.registerObserver(observer);
                try {
                    // A timeout of 0 waits with no limit until a reply arrives or cancel or close
                    // is called.
                    if (timeOut == 0) {
                        latch.await();
                        subject.removeObserver(observer);
                    } else {
                        boolean isReplied = latch.await(timeOut, TimeUnit.MILLISECONDS);
                        subject.removeObserver(observer);
                        if (!isReplied) {
                            LogUtils.error("time out");
                            onFrameListener.onCommResult(-3, null);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        mThread = new Thread(runnable);
        mThread.start();

        return 0;
    }

    /**
     * 关闭串口
     */
    @Override
    public void close() {
        // A signature still waiting is released as by cancel.
        cancel();
        if (mCommInterface != null) {
            mCommInterface.commClose();
        }
        // Clearing these makes isDeviceClosed return true and lets open(Context) search for the
        // USB device again.
        mUsbCdc = null;
        mCommInterface = null;
        if (mSubject != null) {
            mSubject.removeAllObserver();
        }
        mSubject = null;
        mRespList.clear();
    }

    @Override
    public boolean isDeviceClosed() {
        if (mCommInterface == null || mSubject == null) {
            LogUtils.debug("Device is closed!");
            return true;
        }
        return false;
    }

    private ElecSignFrameData initFrameData(byte command, byte[] data) {
        ElecSignFrameData tmp = new ElecSignFrameData();
        // These markers match the start and end bytes that ElecSignSubject checks on received
        // frames.
        tmp.stx = 0x02;
        tmp.etx = 0x03;
        tmp.commandId = command;
        tmp.data = data;
        return tmp;
    }

    private ElecSignFrameData getRespFrame(String strCmd) {

        ElecSignFrameData tmp = mRespList.get(strCmd);
        if (tmp != null) {
            // Each stored reply can be taken only once; its key stays in the map with a null
            // value.
            mRespList.put(strCmd, null);
        }
        return tmp;
    }

    private void setRespFrame(String strCmd, ElecSignFrameData data) {
        mRespList.put(strCmd, data);
    }
}
