/*
 * Stand-in for the NDEF builder library's URI record: URI identifier code and the rest of the URI.
 */
package com.xgd.nfcusermessage;

public class UriNdefRtd {

    public int uiProtocol;
    public String uri;
}
