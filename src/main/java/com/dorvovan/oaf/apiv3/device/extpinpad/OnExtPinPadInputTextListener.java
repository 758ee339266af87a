/*
 * Result of text entry on the external PIN pad: code 0 with the text.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public interface OnExtPinPadInputTextListener {

    void onInputTextResult(int code, String text);
}
