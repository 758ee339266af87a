/*
 * Receives the result of elecSignature.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnSignatureListener {

    /** code 0 with the signature data from the signature pad, else an error code. */
    void onSignatureResult(int code, byte[] signature);
}
