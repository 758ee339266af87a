/*
 * Block cipher mode of the P2PE encryption; the secure processor gets the ordinal.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PECalcModeEnum {
    ECB,
    CBC
}
