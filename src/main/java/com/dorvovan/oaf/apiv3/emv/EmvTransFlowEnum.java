/*
 * The transaction flow: full EMV, simplified (up to the card data), or the quick contactless flow.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvTransFlowEnum {
    FULL,
    SIMPLE,
    QPASS
}
