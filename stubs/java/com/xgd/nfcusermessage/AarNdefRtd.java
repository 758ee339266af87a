/*
 * Stand-in for the NDEF builder library's Android application record.
 */
package com.xgd.nfcusermessage;

public class AarNdefRtd {

    public String packageName;
}
