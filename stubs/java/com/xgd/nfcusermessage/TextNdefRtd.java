/*
 * Stand-in for the NDEF builder library's text record: encoding (0 UTF-8, 1 UTF-16), language
 * code and text.
 */
package com.xgd.nfcusermessage;

public class TextNdefRtd {

    public int encode;
    public String text;
    public String languageCode;
}
