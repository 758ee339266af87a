/*
 * Receives the end of a tag emulation: a driver error code, or -3 on timeout.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

public interface OnCardEmulationListener {

    void onProcessResult(int code, String msg);
}
