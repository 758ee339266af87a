/*
 * Reads the fields of a magnetic track (ISO 7813 track 2 layout): the card number up to the
 * separator ('=' or 'D'), then the expiry (YYMM) and the service code. A service code starting
 * with 2 or 6 marks a card that also carries a chip.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public class TrackUtils {

    public static String getCardNo(String tk) {
        int idx = separator(tk);
        return idx > 0 ? tk.substring(0, idx) : null;
    }

    public static String getExpiredDate(String tk) {
        int idx = separator(tk);
        if (idx < 0 || tk.length() < idx + 5) {
            return null;
        }
        return tk.substring(idx + 1, idx + 5);
    }

    public static String getServiceCode(String tk) {
        int idx = separator(tk);
        if (idx < 0 || tk.length() < idx + 8) {
            return null;
        }
        return tk.substring(idx + 5, idx + 8);
    }

    public static boolean isMagWithIC(String tk) {
        String serviceCode = getServiceCode(tk);
        return serviceCode != null && (serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6');
    }

    /** Position of the field separator, or -1. */
    private static int separator(String tk) {
        if (tk == null) {
            return -1;
        }
        int idx = tk.indexOf('=');
        return idx >= 0 ? idx : tk.toUpperCase().indexOf('D');
    }
}
