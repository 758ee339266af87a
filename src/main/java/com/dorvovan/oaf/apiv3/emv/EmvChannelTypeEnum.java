/*
 * The interface a card is read through: contact chip (FROM_ICC) or contactless (FROM_PICC). The
 * kernel is told the ordinal, so FROM_ICC must stay first.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvChannelTypeEnum {
    FROM_ICC,
    FROM_PICC
}
