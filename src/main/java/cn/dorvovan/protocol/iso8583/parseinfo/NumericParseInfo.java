/*
 * Encodes and decodes ISO 8583 numeric fields packed two digits per byte, where maxLen and the
 * length prefix count digits rather than bytes. parseField reads (len+1)/2 bytes and trims the hex
 * text back to len digits, dropping the pad nibble on the side the alignment leaves free.
 * writeField pads an odd digit count with a nibble of the pad byte. It then writes the bytes after
 * a prefix or inside a fixed buffer.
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

/**
 * ISO 8583 Numeric parse info.
 */
public class NumericParseInfo extends ParseInfo {
    private final String tag = "NumericParseInfoX";

    public NumericParseInfo(DataType dataType, Alignment align, int maxLen, LenType lenType, int lenBytes) {
        super(dataType, align, maxLen, lenType, lenBytes, (byte) 0);
    }

    public NumericParseInfo(DataType dataType, Alignment align, int maxLen, LenType lenType, int lenBytes, byte padding) {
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

        // Digits are packed two per byte, so len 5 needs 3 bytes, and the bounds check uses
        // (len+1)/2.
        if (this.lenBytes + offset + (len + 1) / 2 > data.length) {
            String msg = String.format("field %d max len %d field len %d offset %d", index, this.maxLen, len, offset);
            Log.e(tag, msg);

            return null;
        }

        byte[] value = Arrays.copyOfRange(data, this.lenBytes + offset, offset + this.lenBytes + (len + 1) / 2);
        String hexValue = HexCodec.bytesToHex(value, 0, value.length);
        String valueStr = null;

        // For len 5 the three bytes give six hex characters, e.g. "012345". Right alignment keeps
        // the last five, "12345"; left alignment keeps the first five.
        if (this.align == Alignment.LEFT) {
            valueStr = hexValue.substring(0, len);
        } else {
            valueStr = hexValue.substring(hexValue.length() - len, hexValue.length());
        }

        Field field = new Field(this, valueStr);
        field.setConsumed(this.lenBytes + (len + 1) / 2);
        return field;
    }

    @Override
    public boolean writeField(OutputStream output, String value) {
        byte[] v;
        String newStr = value.substring(0, Math.min(this.maxLen, value.length()));

        try {
            // The prefix is written only for variable-length fields and carries the digit count
            // after truncation, e.g. 7 for "1234567".
            if (this.lenBytes != 0) {
                output.write(NumericCodec.encodeNumber(newStr.length(), this.lenType, this.lenBytes));
            }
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
                // A fixed field takes (maxLen+1)/2 bytes. With maxLen 6, pad 0 and right
                // alignment, "123" becomes "0123" and then the bytes 00 01 23.
                byte[] buffer = new byte[(this.maxLen + 1) / 2];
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
