/*
 * Receives the keys a finger hovers over on the blind-user pinpad.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnHoverListener {
}
