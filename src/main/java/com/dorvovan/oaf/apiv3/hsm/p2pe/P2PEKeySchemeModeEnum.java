/*
 * How the P2PE key is managed: a data key under a master key, or DUKPT; the secure processor gets
 * the ordinal.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PEKeySchemeModeEnum {
    MKSK,
    DUKPT
}
