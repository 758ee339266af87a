/*
 * Reads bytes from a communication channel on one background thread and collects them in a 5 KB
 * buffer. Each complete frame is pushed to every registered observer. Registering the first
 * observer starts a fixed-delay polling task. Removing the last observer, or all of them, shuts
 * the task down and empties the buffer. A subclass decides what a frame is: parseFrame must leave
 * the buffer's position just past the frame and return true, and the bytes from index 0 to that
 * position are then delivered.
 */
package com.dorvovan.external.comm;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Subject的push模型实现
 */
public abstract class BaseSubject implements Subject {
    // Copy-on-write: the receive thread iterates it while observers are added or removed from
    // other threads or from inside notify.
    private List<Observer> observers = new CopyOnWriteArrayList<>();
    private CommInterface mComm;
    private ScheduledExecutorService mExecutorService = null;
    private ByteBuffer buffer = ByteBuffer.allocate(5 * 1024);
    private int mInitDelay = 10;
    private int mDelay = 50;

    protected BaseSubject() {

    }

    protected BaseSubject(CommInterface comm) {
        this.mComm = comm;
    }

    /**
     * The values are read only when polling starts, so a change made while observers are
     * registered takes effect at the next start.
     */
    public void setDelayTimer(int initDelay,int delay) {
        this.mDelay = delay;
        this.mInitDelay = initDelay;
    }

    @Override
    public void registerObserver(Observer observer) {
        observers.add(observer);
        if (observers.size() == 1 && mExecutorService == null) {
            startReceive();
        }
    }

    @Override
    public void removeObserver(Observer observer) {
        if (observers.size() == 0) {
            return;
        }
        observers.remove(observer);
        if (observers.size() == 0) {
            stopReceive();
        }
    }

    public void removeAllObserver() {
        if (observers.size() == 0) {
            return;
        }
        stopReceive();
        observers.clear();
    }

    /**
     * 接收串口数据，解析后将结果返回给观察者
     */
    @Override
    public void notifyObserver(byte[] msg) {
        for (Observer observer : observers) {
            observer.notify(msg);
        }
    }

    private void startReceive() {
        mExecutorService = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "receive comm");
            }
        });

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                byte[] temp = new byte[1024];
                byte[] msg;
                int dataLen = mComm.commRead(temp, temp.length);
                // If nothing new arrived and the buffer is empty (just cleared, or fully consumed
                // with limit 0), this round has nothing to parse.
                if (dataLen == 0 && (buffer.limit() == buffer.capacity() || buffer.limit() == 0)) {
                    return;
                }
                LogUtils.error("dataLen: {}, limit = {}", dataLen, buffer.limit());
                // A read result of -1 stops polling and discards buffered bytes. The observers
                // stay registered, so adding another observer does not restart polling.
                if (dataLen == -1) {
                    stopReceive();
                    return;
                }
                // If the pending bytes plus the new chunk would overflow 5 KB, all pending bytes
                // are dropped and the new chunk is kept.
                if (buffer.capacity() < buffer.position() + dataLen) {
                    buffer.clear();
                }
                if (dataLen > 0) {
                    msg = Arrays.copyOfRange(temp, 0, dataLen);
                    LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(msg));
                    if (buffer.isReadOnly()) {
                        LogUtils.debug("buffer.isReadOnly");
                        buffer.flip();
                    }
                    // Opening the limit lets put append at the position the previous poll left at
                    // the end of pending data. flip then rewinds to 0. For example, 10 pending
                    // bytes plus 6 new ones gives position 0 and limit 16.
                    buffer.limit(buffer.capacity());
                    buffer.put(msg);
                    buffer.flip();
                } else {
                    // Nothing new: parse the pending bytes again from the start.
                    buffer.position(0);
                }

                boolean ret = parseFrame(buffer);
                if (ret == false) {
                    LogUtils.debug("parseFrame false");
                } else {
                    // The frame is bytes 0 up to the position. compact followed by flip moves what
                    // follows the frame to the front as the new pending data, so a 9-byte frame
                    // out of 16 bytes leaves limit 7.
                    msg = new byte[buffer.position()];
                    buffer.position(0);
                    buffer.get(msg);
                    buffer.compact();
                    buffer.flip();

                    LogUtils.error("notify position: {}, limit = {}", buffer.position(), buffer.limit());
                    notifyObserver(msg);
                }
                // Parking the position at the limit makes the next put append after leftover bytes
                // instead of overwriting them.
                if (buffer.limit() > 0) {
                    buffer.position(buffer.limit());
                }
            }
        };
        mExecutorService.scheduleWithFixedDelay(runnable, mInitDelay, mDelay, TimeUnit.MILLISECONDS);
    }

    private void stopReceive() {
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
        }
        mExecutorService = null;
        buffer.clear();
    }

    /**
     * 根据不同协议解析数据，子类重写此接口根据自己的协议的数据类唯一实现
     *
     * @param buffer ByteBuffer持有最近、最新的数据
     */
    protected abstract boolean parseFrame(ByteBuffer buffer);
}
