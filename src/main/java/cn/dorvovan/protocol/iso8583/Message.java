/*
 * Assembles an outgoing ISO 8583 message from string field values. Each value is stored in a slot
 * from 0 to 128 as a Field, paired with the ParseInfo that the shared MessageFactory holds for
 * that index, so only configured indexes can be set. formMsg stores the message type in field 0,
 * rebuilds the bitmap in field 1 from the slots in use, and writes every present field in index
 * order. The two-argument formMsg puts a length prefix and the header, taken as hex text, in front
 * of that output.
 */
package cn.dorvovan.protocol.iso8583;

import static android.content.ContentValues.TAG;

import android.util.Log;

import cn.dorvovan.protocol.iso8583.codec.BitmapUtil;
import cn.dorvovan.protocol.iso8583.codec.HexCodec;
import cn.dorvovan.protocol.iso8583.parseinfo.ParseInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * ISO 8583 Message.
 */
public class Message {
    // The '0123456789ABCDEF'
    static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'
    };
    private MessageFactory factory;
    private String msgType;
    private String header;
    /**
     * Slot N holds field N, so 129 entries cover fields 0 through 128.
     */
    private Field[] fields = new Field[128 + 1];

    public Message(MessageFactory factory) {
        this.factory = factory;
    }

    /**
     * Bit i of the bitmap marks field i+1, e.g. a value in field 3 sets bit 2. Bit 0 is set only
     * when the bitmap is longer than 8 bytes, which flags the second bitmap covering fields up to
     * 128. An ALPHA bitmap length counts hex characters, so its byte count is half of it.
     */
    private String buildBitmap() {
        ParseInfo parseInfo = factory.getParseMap().get(1);
        DataType dataType = parseInfo.getDataType();
        int length = parseInfo.getLength();

        byte[] bits = new byte[dataType == DataType.ALPHA ? length / 2 : length];

        Arrays.fill(bits, (byte) 0);
        if (bits.length > 8) {
            BitmapUtil.setBit(bits, 0, true);
        }

        for (int i = 1; i < bits.length * 8; ++i) {
            BitmapUtil.setBit(bits, i, this.fields[i + 1] != null);
        }

        return HexCodec.bytesToHex(bits, 0, bits.length);
    }

    public byte[] formMsg() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Field 0 is stored only if the factory configures index 0; otherwise setFieldValue just
        // logs.
        if (null != this.msgType) {
            this.setFieldValue(0, this.msgType);
        }
        this.setFieldValue(1, this.buildBitmap());

        for (Field field : this.fields) {
            if (field != null) {
                field.write(output);
            }
        }

        return output.toByteArray();
    }

    /**
     * Lengths above 4 bytes are refused because the length is an int, and 0 writes no prefix. The
     * prefix counts header plus payload but not itself. With a 3-byte header and a 40-byte body,
     * the value 43 is encoded in lengthBytes bytes as BCD, as binary or, for any other type, as
     * hex text.
     */
    public byte[] formMsg(int lengthBytes, LenType lenType) {
        if (lengthBytes > Integer.BYTES) {
            Log.e(TAG, "formMsg lengthBytes > 4");
            return null;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byte[] payload = this.formMsg();
            byte[] hexHeader = HexCodec.hexToBytes(this.header);

            if (lengthBytes > 0) {
                byte[] temp;
                int length = payload.length + hexHeader.length;
                if (lenType == LenType.BCD) {
                    temp = HexCodec.intToBcd(length, lengthBytes);//BCD码
                } else if (lenType == LenType.HEX) {
                    temp = HexCodec.intToBytes(length, lengthBytes);//hex码
                } else {
                    temp = HexCodec.bytesToHex(HexCodec.intToBcd(length, lengthBytes), 0, lengthBytes).getBytes();//字符串码
                }
                byteArrayOutputStream.write(temp);
            }
            byteArrayOutputStream.write(hexHeader);
            byteArrayOutputStream.write(payload);
            byteArrayOutputStream.flush();
        } catch (IOException e) {
            return null;
        }

        return byteArrayOutputStream.toByteArray();
    }

    public String getBitmap() {
        if (null == this.fields[1]) {
            return null;
        }

        return this.fields[1].getValue();
    }

    public String getFieldValue(int index) {
        if (null == this.fields[index]) {
            return null;
        }

        return this.fields[index].getValue();
    }

    public String getHeader() {
        return header;
    }

    public String getMsgType() {
        return msgType;
    }

    public boolean hasField(int index) {
        return this.fields[index] != null;
    }

    /**
     * Indexes outside 0..128 and indexes with no ParseInfo are logged and leave the slot
     * unchanged. A null or empty value clears the slot, so that field drops out of the bitmap.
     * Returns this for chaining.
     */
    public Message setFieldValue(int index, String value) {
        if (index < 0 || index > 128) {
            Log.e(TAG, "setValue: index->" + index);
            return this;
        }

        ParseInfo parseInfo = this.factory.getParseMap().get(index);
        if (parseInfo == null) {
            Log.e(TAG, "setValue: not config");
        } else {
            if (value == null || value.length() == 0) {
                this.fields[index] = null;
            } else {
                this.fields[index] = new Field(parseInfo, value);
            }
        }

        return this;
    }

    /**
     * message header，exclude length field
     */
    public void setHeader(String header) {
        this.header = header;
    }

    public void setMsgType(String type) {
        this.msgType = type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Field f : this.fields) {
            if (f != null) {
                sb.append("field").append(i).append(":").append(f.getValue()).append("\n");
            }
            ++i;
        }

        return sb.toString();
    }
}
