/*
 * Drives an external contactless card reader over the communication link held by the external PIN
 * pad, with ExternalComm framing each command. Every method builds a short payload whose first
 * byte selects the operation, sends it under the same two header bytes, and reads the reply.
 * powerOn and exchangeApdu close the link once a reply has been read; active and powerOff leave it
 * open. The methods return 0 on success, -1 when a send or a reply check fails, or pass a nonzero
 * status from the framing layer through unchanged.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;

import java.util.Arrays;

public class ExternalReader {
    /**
     * Read once when the object is built, so this reader keeps whatever interface ExtPinPadImpl
     * held at that moment.
     */
    private final CommInterface mCommInterface = ExtPinPadImpl.mCommInterface;
    private final ExternalComm mReaderFrame = new ExternalComm(mCommInterface);


    /**
     * Sends a two-byte command, expects an ack within 100, then a text frame, then a data frame.
     * On success info[0] gets the length and the reply from index 2 follows it. For a 9-byte reply
     * that is 7 bytes: cid, card type, four UID bytes and a final sak byte.
     */
    public int powerOn(int timeouts, byte[] info){
        int m = 0;
        byte[] sendData = new byte[8];
        byte[] rData = new byte[16];
        byte[] rUid = new byte[4];

        sendData[m++] = 64;
        sendData[m++] = 3;
        int ret = mReaderFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(sendData, m));
        LogUtils.debug("sendFrameData ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("sendFrameData err {}",ret);
            return -1;
        }

        ret = mReaderFrame.receiveAckFrame(100);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        ret = mReaderFrame.receiveTextFrame(timeouts, 12);
        LogUtils.debug("powerOn ret:{}", ret);
        if (ret != 0) {
            return ret;
        }

        m = mReaderFrame.receiveFrameData(rData, timeouts);
        if (m < 0) {
            LogUtils.debug("search ret = {}", m);
        } else {
            LogUtils.debug("search card ret:{} response data:{}", m, ByteUtils.byteArray2HexString(rData));
            // A reply that does not start with 70 is rejected with -1.
            if (rData[0] != 70) {
                m = -1;
            } else {
                byte response_status = rData[1];
                byte cid = rData[2];
                byte cardType = rData[3];
                System.arraycopy(rData, 4, rUid, 0, 4);
                byte sak = rData[m - 1];
                LogUtils.debug("search status = {}, cid = {}, cardType = {}, sak = {}, data = {}", response_status, cid, cardType, sak, ByteUtils.byteArray2HexString(rUid));

                info[0] = (byte) (m - 2);
                System.arraycopy(rData, 2, info, 1, m - 2);

                m = 0;
            }
        }
        // Reached after any data-frame read, good or bad; the earlier returns for send, ack or
        // text-frame errors skip this close.
        mCommInterface.commClose();
        return m;
    }

    public int active(){
        int m = 0;
        byte[] sendData = new byte[8];
        byte[] rData = new byte[64];

        sendData[m++] = 65;
        // sectionFrameData both sends and receives with a 1000 timeout, and its status is returned
        // as is; only the first 32 reply bytes are logged.
        int ret = mReaderFrame.sectionFrameData((byte) 18, (byte) -37, Arrays.copyOf(sendData, m), rData, 1000);
        LogUtils.debug("active {}",ret);
        LogUtils.debug("active response data:{}", ByteUtils.byteArray2HexString(Arrays.copyOf(rData, 32)));
        return ret;
    }

    public int powerOff(){
        byte[] sendData = new byte[1];

        sendData[0] = 67;
        // Unlike powerOn, no ack frame is awaited before the 200 timeout text frame.
        int ret = mReaderFrame.sendFrameData((byte) 18, (byte) -37, sendData);
        LogUtils.debug("powerOff {}",ret);
        if (ret != 0) {
            LogUtils.debug("sendFrameData err {}",ret);
            return -1;
        }

        ret = mReaderFrame.receiveTextFrame(200, 12);
        LogUtils.debug("powerOff ret:{}",ret);
        return ret;
    }

    /**
     * The payload is two bytes (66, 0) followed by the APDU, so an APDU of up to 510 bytes fits
     * the buffer. The reply must echo those two bytes, and the response starts at index 3. A
     * 7-byte reply gives rApduLen[0] = 4.
     */
    public int exchangeApdu(byte[] apdu, byte[] rApdu, int[] rApduLen, int timeouts){
        int m = 0;
        byte[] sendData = new byte[512];
        byte[] rData = new byte[512];

        sendData[m++] = 66;
        sendData[m++] = 0;
        System.arraycopy(apdu, 0, sendData, m, apdu.length);
        m = m + apdu.length;
        int ret = mReaderFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(sendData, m));
        if (ret != 0) {
            LogUtils.debug("exchangeApdu err {}",ret);
            return -1;
        }

        m = mReaderFrame.receiveFrameData(rData, timeouts);
        LogUtils.debug("receiveFrameData ret:{}", m);
        if (m < 0) {
            LogUtils.debug("search ret = {}", m);
        } else {
            if ((rData[0] != 66) || (rData[1] != 0)) {
                m = -1;
            } else {
                rApduLen[0] = m - 3;
                System.arraycopy(rData, 3, rApdu, 0, m - 3);
                LogUtils.debug("RAPDU = {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(rData, 3, m)));
                m = 0;
            }
        }
        LogUtils.debug("before clear buffer");
        // Pending input is discarded and the link closed whether or not the reply passed its
        // checks.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        LogUtils.debug("after clear buffer");
        return m;
    }
}
