/*
 * Decodes each delivered frame with MPosProtocol and passes it to notifyMessage only if it answers
 * the frame most recently sent through sendData. A reply must carry the same order number.
 * Acknowledgement frames (package mode 1) are accepted without a command check, while other frames
 * must also repeat the sent command class and command. Replies in package mode 0 are acknowledged
 * back on the same channel before being reported.
 */
package com.dorvovan.external.comm;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.protocol.MPosFrameData;
import com.dorvovan.external.protocol.MPosProtocol;

/**
 * 观察者
 */
public abstract class MPosObserver implements Observer {
    private CommInterface comm;
    private MPosFrameData sendFrame;

    protected MPosObserver(CommInterface comm) {
        this.comm = comm;
    }

    @Override
    public void notify(byte[] msg) {
        MPosProtocol protocol = new MPosProtocol();
        MPosFrameData tmp = protocol.parse(msg);
        // Nothing is reported before a frame has been sent, or when the protocol cannot decode the
        // bytes.
        if (tmp != null && sendFrame != null) {
            if (sendFrame.orderNo != tmp.orderNo) {
                LogUtils.error(String.format("会话序列号 send %02X ; receive: %02X", sendFrame.orderNo, tmp.orderNo));
                return;
            }
            if (tmp.packageMode == 1) {
                LogUtils.debug("received ack = {}", new String(new byte[]{tmp.cmdClass, tmp.cmd}));
                notifyMessage(tmp);
                return;
            } else if (sendFrame.cmdClass != tmp.cmdClass || sendFrame.cmd != tmp.cmd) {
                LogUtils.debug(String.format("cmd 不相同 send: %02X%02X ; receive: %02X%02X",
                        sendFrame.cmdClass, sendFrame.cmd, tmp.cmdClass, tmp.cmd));
                return;
            }

            if (tmp.packageMode == 0) {
                byte[] sendData = formAck(tmp);
                sendData(sendData);
                LogUtils.debug("send ack");
            }

            notifyMessage(tmp);
        }
    }

    private int sendData(byte[] data) {
        LogUtils.debug("Send data = {}", ByteUtils.byteArray2HexString(data));
        return comm.commWrite(data, data.length);
    }

    public int sendData(MPosFrameData msg) {
        // The sent frame is recorded before the null check, so passing null makes notify ignore
        // every later reply.
        sendFrame = msg;
        MPosProtocol protocol = new MPosProtocol();
        if (msg == null) {
            return -2;
        }
        byte[] tmp = protocol.form(msg);
        LogUtils.error(String.format("send 会话序列号 = %02X", sendFrame.orderNo));
        LogUtils.debug("Send data = {}", ByteUtils.byteArray2HexString(tmp));
        return comm.commWrite(tmp, tmp.length);
    }

    private byte[] formAck(MPosFrameData data) {
        MPosProtocol protocol = new MPosProtocol();
        MPosFrameData tmp = new MPosFrameData();
        tmp.packageMode = 1;
        // An acknowledgement always uses command class and command 0x30, with the order number of
        // the frame it acknowledges.
        tmp.cmdClass = 0x30;
        tmp.cmd = 0x30;
        tmp.orderNo = data.orderNo;
        return protocol.form(tmp);
    }

    /**
     * 接口实现由子类实现此方法，将接调用此方法将结果回调给调用者
     *
     * @param tmp 响应数据对象
     */
    public abstract void notifyMessage(MPosFrameData tmp);
}
