/*
 * Encodes and decodes ISO 8583 binary fields whose value is held as a hex string of two characters
 * per byte; maxLen and the length prefix both count bytes. parseField reads an optional prefix,
 * copies that many bytes and turns them into hex text. writeField truncates the value to maxLen
 * bytes' worth of hex and completes an odd digit with half of the pad byte. It then writes the
 * bytes either after the prefix or padded out to maxLen.
 */
package cn.dorvovan.protocol.iso8583.parseinfo;

import android.util.Log;

import cn.dorvovan.protocol.iso8583.Alignment;
import cn.dorvovan.protocol.iso8583.DataType;
import cn.dorvovan.protocol.iso8583.Field;
import cn.dorvovan.protocol.iso8583.LenType;
import cn.dorvovan.protocol.iso8583.codec.HexCodec;
import cn.dorvovan.protocol.iso8583.codec.NumericCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class HexParseInfo extends ParseInfo {
    private final String tag = "HexParseInfoX";

    public HexParseInfo(DataType dataType, Alignment align, int maxLen, LenType lenType, int lenBytes) {
        super(dataType, align, maxLen, lenType, lenBytes, (byte) 0);
    }

    public HexParseInfo(DataType dataType, Alignment align, int maxLen, LenType lenType, int lenBytes, byte padding) {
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

        len = this.maxLen;
        if (this.lenBytes != 0) {
            len = NumericCodec.readNumber(data, offset, this.lenBytes, this.lenType);//get len
        }

        if (this.lenBytes + offset + len > data.length) {
            String msg = String.format("field %d max len %d field len %d offset %d", index, this.maxLen, len, offset);
            Log.e(tag, msg);

            return null;
        }

        // Reads len bytes after the prefix. The resulting hex string has exactly len*2 characters,
        // so both alignment branches keep all of it.
        byte[] value = Arrays.copyOfRange(data, this.lenBytes + offset, offset + this.lenBytes + len);
        String hexValue = HexCodec.bytesToHex(value, 0, value.length);
        String valueStr = null;
        if (this.align == Alignment.LEFT) {
            valueStr = hexValue.substring(0, len * 2);
        } else {
            valueStr = hexValue.substring(hexValue.length() - len * 2, hexValue.length());
        }
        Field field = new Field(this, valueStr);
        field.setConsumed(this.lenBytes + len);
        return field;
    }

    @Override
    public boolean writeField(OutputStream output, String value) {
        byte[] v;
        String newStr = value.substring(0, Math.min(this.maxLen * 2, value.length()));

        try {
            // The prefix counts whole bytes, rounding an odd number of hex digits up, so "ABC"
            // reports 2.
            output.write(NumericCodec.encodeNumber((newStr.length() + 1) / 2, this.lenType, this.lenBytes));//var len
            // An odd digit count is completed with one nibble of the pad byte. Left-aligned values
            // get its low nibble appended and right-aligned ones its high nibble prepended, e.g.
            // pad 0xF0 turns "ABC" into "ABC0" or "FABC".
            if (newStr.length() % 2 > 0) {
                String pad = String.format("%02X", this.padByte);
                if (this.align == Alignment.LEFT) {
                    newStr = newStr + pad.charAt(1);
                } else {
                    newStr = pad.charAt(0) + newStr;
                }
            }
            v = HexCodec.hexToBytes(newStr);

            if (this.lenBytes != 0) {//var len
                output.write(v);
            } else {//fix len
                // Fixed fields occupy exactly maxLen bytes, with the unused bytes set to the pad
                // byte on the side away from the alignment.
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
