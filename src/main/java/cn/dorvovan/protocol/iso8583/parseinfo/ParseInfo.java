/*
 * Encoding rules of one field: data type, alignment, maximum length, how and in how many bytes a
 * variable length is prefixed (0 = fixed length), and the pad byte of fixed fields. create picks
 * the subclass for the data type.
 */
package cn.dorvovan.protocol.iso8583.parseinfo;

import cn.dorvovan.protocol.iso8583.Alignment;
import cn.dorvovan.protocol.iso8583.DataType;
import cn.dorvovan.protocol.iso8583.Field;
import cn.dorvovan.protocol.iso8583.LenType;

import java.io.OutputStream;

public abstract class ParseInfo {
    protected final DataType dataType;
    protected final Alignment align;
    protected final int maxLen;
    protected final LenType lenType;
    protected final int lenBytes;
    protected final byte padByte;

    protected ParseInfo(DataType dataType, Alignment align, int maxLen, LenType lenType, int lenBytes, byte padding) {
        this.dataType = dataType;
        this.align = align;
        this.maxLen = maxLen;
        this.lenType = lenType;
        this.lenBytes = lenBytes;
        this.padByte = padding;
    }

    /**
     * Without padding the subclass keeps its own default pad byte.
     */
    public static ParseInfo create(DataType dataType, Alignment align, int len, LenType lenType, int lenBytes, boolean padding, byte padByte) {
        if (dataType == null) {
            return null;
        }
        switch (dataType) {
            case NUMERIC:
                return padding ? new NumericParseInfo(dataType, align, len, lenType, lenBytes, padByte)
                        : new NumericParseInfo(dataType, align, len, lenType, lenBytes);
            case HEX:
                return padding ? new HexParseInfo(dataType, align, len, lenType, lenBytes, padByte)
                        : new HexParseInfo(dataType, align, len, lenType, lenBytes);
            default:
                return padding ? new AlphaParseInfo(dataType, align, len, lenType, lenBytes, padByte)
                        : new AlphaParseInfo(dataType, align, len, lenType, lenBytes);
        }
    }

    public DataType getDataType() {
        return dataType;
    }

    public int getLength() {
        return maxLen;
    }

    public abstract Field parseField(int index, byte[] data, int offset);

    public abstract boolean writeField(OutputStream output, String value);
}
