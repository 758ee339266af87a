/*
 * The field of a keyed-in card asked for in P2PE mode.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PEManualEntryTypeEnum {
    PAN,
    EXPIRE_DATE,
    CVV
}
