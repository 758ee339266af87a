/*
 * Recognises frames for BaseSubject's polling loop that start with three 0x04 bytes. The body
 * length comes from header bytes 6 and 7, read big-endian. The frame ends with three bytes, and
 * the first of them must be 0x03.
 */
package com.dorvovan.external.comm;

import com.dorvovan.common.LogUtils;

import java.nio.ByteBuffer;

/**
 * 数据监听模型及解析
 */
public class MPosSubject extends BaseSubject {
    private MPosSubject() {

    }

    public MPosSubject(CommInterface c) {
        super(c);
    }

    @Override
    public boolean parseFrame(ByteBuffer buffer) {
        byte[] head = new byte[12];
        byte[] end = new byte[1 + 1 + 1];

        if (buffer.limit() < head.length + end.length) {
            return false;
        }

        buffer.get(head, 0, 3);

        if (head[0] != 0x04 || head[1] != 0x04 || head[2] != 0x04) {
            buffer.compact();
            buffer.flip();
            return false;
        }

        buffer.get(head, 3, 6);

        // With this header pattern every buffered byte is read and compacted away, which leaves
        // the buffer empty.
        if (head[3] == 0x01 && head[8] == 0x00) {
            buffer.get(new byte[buffer.limit() - 9]);
            buffer.compact();
            buffer.flip();
            return false;
        }

        int len = ((head[6] & 0xff) << 8) + (head[7] & 0xff);
        if (len < 1) {
            LogUtils.error("dataLen = {}", len);
            buffer.compact();
            buffer.flip();
            return false;
        }
        // A whole frame is len + 11 bytes: nine header bytes, len - 1 body bytes and three end
        // bytes. For example, len 4 needs 15 bytes.
        if (buffer.limit() < (head.length + end.length) - 4 + len) {//去除从前导码到包模式4个字节
            LogUtils.error("dataLen = {}; buffer.limit() = {}", len, buffer.limit());
            return false;
        }

        byte[] temp = new byte[len - 1];
        buffer.get(temp);
        buffer.get(end);

        return end[0] == 0x03;
    }
}
