/*
 * Which DUKPT data key encrypts: for TDES the ordinal is sent, for AES the key usage.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PEDukptModeEnum {
    DATA_REQUEST_MODE,
    DATA_RESPONSE_MODE,
    AES_USAGE_DATA_ENC_MODE,
    AES_USAGE_DATA_BOTH_MODE
}
