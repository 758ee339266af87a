/*
 * Contactless card types: the CPU cards the driver reports by status, the memory cards told apart
 * by their SAK (CardUtils.getRfCardType) and the two extended type B cards.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public enum RfCardTypeEnum {
    TYPE_A_CPU,
    TYPE_B_CPU,
    FELICA,
    CARD_TYPE_B_SRT512,
    CARD_TYPE_B_CTS512,
    ULTRALIGHT,
    S50,
    S70,
    S50_PRO,
    S70_PRO,
    MEMORY_OTHER
}
