/*
 * Receives the result of elecSignature.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnSignatureListener {
}
