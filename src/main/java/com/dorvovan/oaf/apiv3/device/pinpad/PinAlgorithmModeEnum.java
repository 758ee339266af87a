/*
 * PIN block format (ISO 9564); the ordinal is the format number sent to the device.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinAlgorithmModeEnum {
    ISO9564FMT0,
    ISO9564FMT1,
    ISO9564FMT2,
    ISO9564FMT3,
    ISO9564FMT4
}
