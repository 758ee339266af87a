/*
 * The field layout of one ISO 8583 dialect: the ParseInfo for each configured field index, as
 * ConfigParser registers them and Message looks them up.
 */
package cn.dorvovan.protocol.iso8583;

import cn.dorvovan.protocol.iso8583.parseinfo.ParseInfo;

import java.util.HashMap;
import java.util.Map;

public class MessageFactory {
    private final Map<Integer, ParseInfo> parseMap = new HashMap<>();

    /**
     * Unconfigured indexes give null from get.
     */
    public Map<Integer, ParseInfo> getParseMap() {
        return parseMap;
    }

    public void setParseMap(int index, ParseInfo parseInfo) {
        parseMap.put(index, parseInfo);
    }
}
