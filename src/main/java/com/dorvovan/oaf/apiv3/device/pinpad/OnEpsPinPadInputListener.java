/*
 * Receives the result of EpsInputOnlinePin.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnEpsPinPadInputListener {
}
