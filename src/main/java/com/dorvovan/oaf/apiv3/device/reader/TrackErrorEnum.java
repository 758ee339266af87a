/*
 * Why a magnetic track could not be read, from the track's status byte in the driver's read result.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public enum TrackErrorEnum {
    READ_ERROR,
    PARITY_ERROR,
    LRC_ERROR,
    NO_STRIPE,
    OTHER_ERROR
}
