/*
 * Which part of a double-length DES key a calculation uses.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DesKeyModeEnum {
    KEY_ALL,
    KEY_LEFT,
    KEY_RIGHT
}
