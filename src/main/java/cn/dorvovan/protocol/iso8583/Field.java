/*
 * One field value paired with the ParseInfo that encodes it. A parsed field also records how many
 * message bytes it took, so a caller can step to the next field.
 */
package cn.dorvovan.protocol.iso8583;

import cn.dorvovan.protocol.iso8583.parseinfo.ParseInfo;

import java.io.OutputStream;

public class Field {
    private final ParseInfo parseInfo;
    private final String value;
    private int consumed;

    public Field(ParseInfo parseInfo, String value) {
        this.parseInfo = parseInfo;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public int getConsumed() {
        return consumed;
    }

    public void setConsumed(int consumed) {
        this.consumed = consumed;
    }

    /**
     * Encodes the value with its ParseInfo; false when the stream refused the bytes.
     */
    public boolean write(OutputStream output) {
        return parseInfo.writeField(output, value);
    }
}
