/*
 * Reads a field's <type> text: the type letter (N, H or A), one dot per length digit for a
 * variable-length field, then the maximum length, e.g. "N6" (fixed, 6 digits), "N..19" (LL, up to
 * 19 digits) or "H...255" (LLL, up to 255 bytes). The length prefix takes one byte less than the
 * dot count: one byte for LL, two for LLL.
 */
package cn.dorvovan.protocol.iso8583.codec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FieldSpecUtil {
    private static final Pattern TYPE = Pattern.compile("([A-Za-z])(\\.*)(\\d+)");

    private static Matcher match(String type) {
        Matcher m = TYPE.matcher(type.trim());
        return m.matches() ? m : null;
    }

    /**
     * {letter, rest}, e.g. "N..19" gives {"N", "..19"}; null if the text does not fit.
     */
    public static String[] splitDataType(String type) {
        Matcher m = match(type);
        return m == null ? null : new String[]{m.group(1), m.group(2) + m.group(3)};
    }

    /**
     * {maximum length, rest}, e.g. "N..19" gives {"19", "N.."}; null if the text does not fit.
     */
    public static String[] splitLength(String type) {
        Matcher m = match(type);
        return m == null ? null : new String[]{m.group(3), m.group(1) + m.group(2)};
    }

    /**
     * Number of length-prefix bytes plus one, i.e. the dot count; 0 for a fixed field.
     */
    public static int lenBytesOf(String type) {
        Matcher m = match(type);
        return m == null ? 0 : m.group(2).length();
    }
}
