/*
 * Block cipher mode on the external PIN pad (sent as 0 ECB, 1 CBC).
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public enum ExtPinPadCipherModeEnum {
    ECB,
    CBC
}
