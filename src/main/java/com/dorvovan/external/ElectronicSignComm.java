/*
 * Sends one framed command to an electronic sign device over a CommInterface and waits for the
 * reply frame, either blocking or on a background thread. Both paths build the outgoing frame with
 * ElectronicSignFrameData, open the link and write it whole. They then poll every 50 ms for a
 * 4-byte header starting with 0x02, read the rest by its length, and check STX, ETX, reply command
 * and LRC. Each call resets the shared mIsCancel flag and cancel() sets it. Results are 0 for
 * success, -1 for link or frame errors, -3 for timeout, -6 for cancel, or commOpen's nonzero
 * result.
 */
package com.dorvovan.external;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;

public class ElectronicSignComm {

    private CommInterface mComm;
    /**
     * Read at the top of each poll pass, so a cancel takes effect within about one 50 ms sleep
     * plus a read.
     */
    private volatile boolean mIsCancel = false;

    public ElectronicSignComm(CommInterface commInterface) {
        mComm = commInterface;
    }

    public void cancel() {
        mIsCancel = true;
    }

    /**
     * Blocks until a reply or timeout, given in seconds; zero or less waits without limit. On
     * success the reply data is copied into receiveData.
     */
    public int dealFrameData(byte cmd, byte[] sendData, byte receiveCmd, byte[] receiveData, int timeout) {
        // Holds the header: STX, two length bytes and the command id.
        byte[] buffer = new byte[4];
        long timeStart = System.currentTimeMillis();
        mIsCancel = false;

        int ret = mComm.commOpen();
        if (ret != 0)
            return ret;
        ElectronicSignFrameData frameData = new ElectronicSignFrameData();
        frameData.setStx((byte) 0x02);
        frameData.setCommandId(cmd);
        frameData.setData(sendData);
        frameData.setEtx((byte) 0x03);
        byte[] frameBytes = frameData.toByteArray();
        LogUtils.debug("发送：{}", ByteUtils.byteArray2HexString(frameBytes));
        ret = mComm.commWrite(frameBytes, frameBytes.length);
        if (ret != frameBytes.length)
            return -1;

        // With timeout 5 the loop runs until 5000 ms after the call began, so time spent opening
        // and writing counts too.
        while (timeout <= 0 || System.currentTimeMillis() <= timeStart + timeout * 1000) {
            if (mIsCancel) {
                return -6;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            ret = mComm.commRead(buffer, buffer.length);
            // 0 means nothing arrived yet; -1 is a link error and ends the call.
            if (ret == 0) {
                continue;
            } else if (ret == -1) {
                return -1;
            }

            // A header without STX is dropped and the next four bytes are read.
            if (buffer[0] != 0x02)
                continue;

            // Big-endian length of what follows the header: the data, ETX and LRC; with 3 data
            // bytes it is 5.
            int len = ((buffer[1] << 8) & 0xFF00) | (buffer[2] & 0xFF);
            byte[] data = new byte[len];
            LogUtils.debug("length = {}", data.length);

            int cnt = 0;
            // The rest may come in pieces: it is read 50 ms apart until it is whole or the time is
            // up; fewer bytes than the length field promised is reported as -1.
            while (cnt < data.length && (timeout <= 0 || System.currentTimeMillis() <= timeStart + timeout * 1000)) {
                byte[] buf = new byte[data.length - cnt];
                ret = mComm.commRead(buf, buf.length);
                if (ret < 0)
                    return -1;
                System.arraycopy(buf, 0, data, cnt, ret);
                cnt += ret;
                if (cnt == data.length)
                    break;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (cnt != data.length)
                return -1;

            byte[] receiveBytes = new byte[data.length + 4];
            System.arraycopy(buffer, 0, receiveBytes, 0, 4);
            System.arraycopy(data, 0, receiveBytes, 4, data.length);

            LogUtils.debug("接收：{}", ByteUtils.byteArray2HexString(receiveBytes));

            // If the frame is under 6 bytes or its length field is out of range the parser leaves
            // all fields zero, so the STX check below fails.
            ElectronicSignFrameData responseFrameData = new ElectronicSignFrameData(receiveBytes);
            if (responseFrameData.getStx() != 0x02 || responseFrameData.getEtx() != 0x03) {
                LogUtils.error("STX、ETX 不符合");
                LogUtils.error(String.format("接收数据 STX = 0x%02x, ETX = 0x%02x", responseFrameData.getStx(), responseFrameData.getEtx()));
                return -1;
            }
            if (responseFrameData.getCommandId() != receiveCmd
                    || responseFrameData.getLrc() != receiveBytes[receiveBytes.length - 1]) {
                LogUtils.error(String.format("CMD %02x, %02x", responseFrameData.getCommandId(), receiveCmd));
                LogUtils.error(String.format("LRC %02x, %02x", responseFrameData.getLrc(), receiveBytes[receiveBytes.length - 1]));
                return -1;
            }
            // 接收数据
            if (receiveData != null && responseFrameData.getData() != null) {
                // Copies at most receiveData.length bytes; longer replies are cut and shorter ones
                // leave the rest of receiveData untouched.
                if (responseFrameData.getData().length > receiveData.length)
                    System.arraycopy(responseFrameData.getData(), 0, receiveData, 0, receiveData.length);
                else
                    System.arraycopy(responseFrameData.getData(), 0, receiveData, 0, responseFrameData.getData().length);
            }

            return 0;
        }

        // Reached when the time limit passes with no accepted frame.
        return -3;
    }

    /**
     * Returns once the frame is written: 0, or the open or write error. The outcome later reaches
     * listener on a new thread as 0 with the reply data, -1, -3 or -6.
     */
    public int dealFrameData(byte cmd, byte[] sendData, final byte receiveCmd, final OnFrameListener listener, final int timeout) {
        final long timeStart = System.currentTimeMillis();
        mIsCancel = false;
        int ret = mComm.commOpen();
        if (ret != 0)
            return ret;
        ElectronicSignFrameData frameData = new ElectronicSignFrameData();
        frameData.setStx((byte) 0x02);
        frameData.setCommandId(cmd);
        frameData.setData(sendData);
        frameData.setEtx((byte) 0x03);
        byte[] frameBytes = frameData.toByteArray();
        LogUtils.debug("发送：{}", ByteUtils.byteArray2HexString(frameBytes));
        ret = mComm.commWrite(frameBytes, frameBytes.length);
        if (ret != frameBytes.length)
            return -1;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4];

                while (timeout <= 0 || System.currentTimeMillis() <= timeStart + timeout * 1000) {
                    if (mIsCancel) {
                        listener.onCommResult(-6, null);
                        return;
                    }

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    int ret = mComm.commRead(buffer, buffer.length);
                    if (ret == 0) {
                        continue;
                    } else if (ret == -1) {
                        listener.onCommResult(ret, null);
                        return;
                    }

                    if (buffer[0] != 0x02)
                        continue;

                    // Same length rule as the blocking variant; the header's fourth byte, the
                    // command id, stays in buffer for reassembly.
                    int len = ((buffer[1] << 8) & 0xFF00) | (buffer[2] & 0xFF);
                    LogUtils.error(String.format("len = 0x%02x%02x", buffer[1], buffer[2]));
                    LogUtils.debug("length = {}", len);
                    byte[] data = new byte[len];
                    int cnt = 0;

                    // The rest is read in up to 10 chunks of at most 512 bytes with 50 ms pauses;
                    // a length of 1200 takes reads of 512, 512 and 176 if the link keeps up.
                    for (int i = 0; i < 10; i++) {
                        byte[] buf = new byte[512];
                        int rd = mComm.commRead(buf, Math.min(buf.length, data.length - cnt));
                        if (rd < 0 || rd > data.length - cnt)
                            break;
                        System.arraycopy(buf, 0, data, cnt, rd);
                        cnt += rd;

                        if (cnt == data.length)
                            break;
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    LogUtils.debug("receive {}", cnt);

                    // Fewer bytes than the length field promised is reported as -1.
                    if (cnt != data.length) {
                        listener.onCommResult(-1, null);
                        return;
                    }

                    byte[] receiveBytes = new byte[data.length + 4];
                    System.arraycopy(buffer, 0, receiveBytes, 0, 4);
                    System.arraycopy(data, 0, receiveBytes, 4, data.length);

                    LogUtils.debug("接收：{}", ByteUtils.byteArray2HexString(receiveBytes));

                    ElectronicSignFrameData responseFrameData = new ElectronicSignFrameData(receiveBytes);
                    if (responseFrameData.getStx() != 0x02 || responseFrameData.getEtx() != 0x03) {
                        LogUtils.error("STX、ETX 不符合");
                        LogUtils.error(String.format("接收数据 STX = 0x%02x, ETX = 0x%02x", responseFrameData.getStx(), responseFrameData.getEtx()));
                        listener.onCommResult(-1, null);
                        return;
                    }
                    if (responseFrameData.getCommandId() != receiveCmd
                            || responseFrameData.getLrc() != receiveBytes[receiveBytes.length - 1]) {
                        LogUtils.error(String.format("CMD %02x, %02x", responseFrameData.getCommandId(), receiveCmd));
                        // A reply carrying command 0xC2 instead of the expected one is reported as
                        // -6, the same code as cancel().
                        if (responseFrameData.getCommandId() == (byte)0xC2) {
                            listener.onCommResult(-6, null);
                        } else {
                            LogUtils.error(String.format("LRC %02x, %02x", responseFrameData.getLrc(), receiveBytes[receiveBytes.length - 1]));
                            listener.onCommResult(-1, null);
                        }
                        return;
                    }
                    // 接收数据
                    listener.onCommResult(0, responseFrameData.getData());
                    return;
                }

                listener.onCommResult(-3, null);
            }
        };
        // Each call starts its own thread and keeps no reference to it, so cancel() is the only
        // way to stop it early.
        Thread thread = new Thread(runnable);
        thread.start();

        return 0;
    }

}
