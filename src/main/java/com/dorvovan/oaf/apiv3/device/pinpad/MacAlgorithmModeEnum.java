/*
 * MAC algorithm.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * calcMac passes each constant's ordinal to the device as the algorithm code, so reordering these
 * changes which MAC is computed.
 */
public enum MacAlgorithmModeEnum {
    CBC,
    X919,
    ECB,
    MAC9606
}
