/*
 * Where a tag is read from: the card's own data, or the kernel's data of the transaction.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvDataSourceEnum {
    FROM_CARD,
    FROM_KERNEL
}
