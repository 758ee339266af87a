/*
 * How the card data reached the secure processor in P2PE mode: swiped or keyed in.
 */
package com.dorvovan.oaf.apiv3.device;

public enum P2PECardEntryModeEnum {
    MODE_MSR,
    MODE_MANUAL
}
