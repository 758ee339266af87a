/*
 * Encodes and decodes ISO 8583 text fields, where each character is one byte and maxLen counts
 * bytes. parseField reads an optional length prefix and then that many bytes, and records how many
 * bytes it consumed so the caller can move on to the next field. writeField truncates to maxLen
 * and either writes the bytes after the prefix or pads them out to maxLen.
 */
package cn.dorvovan.protocol.iso8583.parseinfo;

import android.util.Log;

import cn.dorvovan.protocol.iso8583.Alignment;
import cn.dorvovan.protocol.iso8583.DataType;
import cn.dorvovan.protocol.iso8583.Field;
import cn.dorvovan.protocol.iso8583.LenType;
import cn.dorvovan.protocol.iso8583.codec.NumericCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * ISO 8583 alpha parse info.
 */
public class AlphaParseInfo extends ParseInfo {
    private final String tag = "AlphaParseInfoX";

    public AlphaParseInfo(DataType dataType, Alignment align, int maxLen, LenType lenType, int lenBytes) {
        // Without an explicit padding, fixed-length values are filled with spaces.
        super(dataType, align, maxLen, lenType, lenBytes, (byte) ' ');
    }

    public AlphaParseInfo(DataType dataType, Alignment align, int maxLen, LenType lenType, int lenBytes, byte padding) {
        super(dataType, align, maxLen, lenType, lenBytes, padding);
    }

    @Override
    public Field parseField(int index, byte[] data, int offset) {
        int len;

        if (offset < 0) {
            Log.e(tag, String.format("field %d offset %d", index, offset));
            return null;
        }

        if (this.lenBytes + offset > data.length) {
            Log.e(tag, String.format("field %d max len %d offset %d", index, this.maxLen, offset));

            return null;
        }

        // A fixed field always takes maxLen bytes, while a variable one takes the length decoded
        // from its lenBytes prefix. For example, a 2-byte prefix at offset 10 holding 5 reads
        // bytes 12 to 16 and consumes 7.
        len = this.maxLen;
        if (this.lenBytes != 0) {
            len = NumericCodec.readNumber(data, offset, this.lenBytes, this.lenType);//get len
        }

        if (this.lenBytes + offset + len > data.length) {
            String msg = String.format("field %d max len %d field len %d offset %d", index, this.maxLen, len, offset);
            System.out.println(msg);
            Log.e(tag, msg);

            return null;
        }

        byte[] value = Arrays.copyOfRange(data, this.lenBytes + offset, offset + this.lenBytes + len);
        // The bytes become a String through the platform default charset.
        Field field = new Field(this, new String(value));
        field.setConsumed(this.lenBytes + len);
        return field;
    }

    @Override
    public boolean writeField(OutputStream output, String value) {
        byte[] v;
        String newStr = value.substring(0, Math.min(this.maxLen, value.length()));

        try {
            output.write(NumericCodec.encodeNumber(newStr.length(), this.lenType, this.lenBytes));//var len
            v = NumericCodec.stringToBytes(newStr);//data
            if (this.lenBytes != 0) {//var len
                output.write(v);
            } else {//fix len
                // For a fixed field with maxLen 8, left-aligned "ABC" becomes ABC followed by five
                // pad bytes; right-aligned, the pad bytes come first.
                byte[] buffer = new byte[this.maxLen];
                Arrays.fill(buffer, this.padByte);
                switch (this.align) {
                    case LEFT:
                        System.arraycopy(v, 0, buffer, 0, v.length);
                        break;
                    case RIGHT:
                        System.arraycopy(v, 0, buffer, buffer.length - v.length, v.length);
                }
                output.write(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
