/*
 * Result of amount entry on the external PIN pad: code 0 with the amount as hex digits.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public interface OnExtPinPadInputAmountListener {

    void onInputAmountResult(int code, String amount);
}
