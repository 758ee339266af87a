/*
 * A text record: encoding (0 UTF-8, 1 UTF-16), language code and text.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

public class NdefTextRtd {

    /**
     * encode follows the codes 0 and 1 of the class comment.
     */
    private final int encode;
    private final String languageCode;
    private final String text;

    /**
     * Any int is accepted for encode without a check, and a null language code or text is accepted
     * too.
     */
    public NdefTextRtd(int encode, String languageCode, String text) {
        this.encode = encode;
        this.languageCode = languageCode;
        this.text = text;
    }

    public int getEncode() {
        return encode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getText() {
        return text;
    }
}
