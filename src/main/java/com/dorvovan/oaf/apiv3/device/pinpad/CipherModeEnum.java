/*
 * Block cipher mode set by setCipherMode; NetsKeyUtil sends ECB as 0, CBC as 1 and the one-way function OWF2 as 2.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum CipherModeEnum {
    ECB,
    CBC,
    OWF2
}
