/*
 * Card families told apart by SAK and ATQA after NXP's card identification rules
 * (CardUtils.getNxpCardType); anything not matched is a type A CPU card.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public enum RfCardNxpTypeEnum {
    Desfire,
    MifareUltralight,
    MifareMini,
    MifareClassic1K,
    MifareClassic4K,
    PaymentCard,
    MifarePlus,
    TYPE_A_CPU
}
