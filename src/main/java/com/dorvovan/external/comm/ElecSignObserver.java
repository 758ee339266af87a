/*
 * Observer for the signature pad protocol: decodes each delivered frame with ElecSignProtocol and
 * hands it to notifyMessage; sendData encodes a frame and writes it to the channel.
 */
package com.dorvovan.external.comm;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.protocol.ElecSignFrameData;
import com.dorvovan.external.protocol.ElecSignProtocol;

public abstract class ElecSignObserver implements Observer {
    private CommInterface comm;

    public ElecSignObserver(CommInterface comm) {
        this.comm = comm;
    }

    @Override
    public void notify(byte[] msg) {
        ElecSignFrameData frameData = new ElecSignProtocol().parse(msg);
        if (frameData != null) {
            notifyMessage(frameData);
        }
    }

    /**
     * @return the number of bytes written, -2 for a null frame, other negative values from the
     * channel
     */
    public int sendData(ElecSignFrameData msg) {
        if (msg == null) {
            return -2;
        }
        byte[] data = new ElecSignProtocol().form(msg);
        LogUtils.debug("Send data = {}", ByteUtils.byteArray2HexString(data));
        return comm.commWrite(data, data.length);
    }

    /**
     * Called with each decoded frame received while this observer is registered.
     */
    public abstract void notifyMessage(ElecSignFrameData msg);
}
