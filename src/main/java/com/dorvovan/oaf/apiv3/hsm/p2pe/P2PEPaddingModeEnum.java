/*
 * How the data is filled up to whole cipher blocks: not at all, or with the padding character; the
 * secure processor gets the ordinal.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PEPaddingModeEnum {
    NO_PADDING,
    CHARACTER_PADDING
}
