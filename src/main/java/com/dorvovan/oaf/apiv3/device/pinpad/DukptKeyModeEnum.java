/*
 * The DUKPT working key variant a calculation derives: PIN, MAC or data, for the request or the response.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DukptKeyModeEnum {
    PIN,
    MAC_REQUEST,
    MAC_RESPONSE,
    DATA_REQUEST,
    DATA_RESPONSE
}
