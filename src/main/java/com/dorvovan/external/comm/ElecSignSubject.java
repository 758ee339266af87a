/*
 * Recognises frames of 0x02, a two-byte big-endian length, length-1 body bytes and two trailing
 * bytes whose first must be 0x03, for BaseSubject's polling loop.
 */
package com.dorvovan.external.comm;

import com.dorvovan.common.LogUtils;

import java.nio.ByteBuffer;

/**
 * 数据监听模型及解析
 */
public class ElecSignSubject extends BaseSubject {
    private ElecSignSubject() {

    }

    public ElecSignSubject(CommInterface c) {
        super(c);
    }

    /**
     * 帧格式解析
     *
     * @param buffer ByteBuffer持有最近、最新的数据
     */
    @Override
    protected boolean parseFrame(ByteBuffer buffer) {
        byte[] head = new byte[3];
        byte[] end = new byte[1 + 1];

        if (buffer.limit() < head.length) {
            return false;
        }

        buffer.get(head);

        // A wrong start byte drops the three header bytes just read, so later parses move on
        // through the data.
        if ((head[0] & 0xff) != 0x02) {
            buffer.compact();
            buffer.flip();
            return false;
        }

        int len = (((head[1] << 8) & 0xff00) | (head[2] & 0xff));
        if (len < 1) {
            LogUtils.error("dataLen = {}", len);
            buffer.compact();
            buffer.flip();
            return false;
        }
        // A whole frame is len + 4 bytes, so len 5 needs 9 bytes; until then the partial data
        // stays buffered.
        if (buffer.limit() < len + head.length + 1 || len > buffer.capacity()) {
            LogUtils.error("buffer.limit() = {}, dataLen = {}", buffer.limit(), len);
            return false;
        }


        byte[] temp = new byte[len - 1];
        buffer.get(temp);
        buffer.get(end);

        return (end[0] & 0xff) == 0x03;
    }
}
