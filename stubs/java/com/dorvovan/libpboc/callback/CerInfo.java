/*
 * Stand-in for the EMV kernel's cardholder certificate data (a native library's structure on the
 * real terminal): the kind of identity document and its number, for the cardholder-certificate
 * verification method.
 */
package com.dorvovan.libpboc.callback;

public class CerInfo {
    private final String cerName;
    private final String cerNo;

    public CerInfo(String cerName, String cerNo) {
        this.cerName = cerName;
        this.cerNo = cerNo;
    }

    public String getCerName() {
        return cerName;
    }

    public String getCerNo() {
        return cerNo;
    }
}
