/*
 * A URI record: the URI identifier code (prefix such as 0x04 "https://") and the rest of the URI.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

public class NdefUriRtd {

    private final int uiProtocol;
    private final String uri;

    public NdefUriRtd(int uiProtocol, String uri) {
        this.uiProtocol = uiProtocol;
        this.uri = uri;
    }

    public int getUiProtocol() {
        return uiProtocol;
    }

    public String getUri() {
        return uri;
    }
}
