/*
 * The contactless schemes a transaction accepts; the kernel gets them as bits 0 (QPBOC) to 5 (JCB).
 */
package com.dorvovan.oaf.apiv3.emv;

public enum QpassEnum {
    QPBOC,
    PAYWAVE,
    PAYPASS,
    AMEX,
    DISCOVER,
    JCB
}
