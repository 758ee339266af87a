/*
 * Describes an on-screen keypad for setPinpadLayout and the related layout methods.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public class PinpadLayoutEntity {
}
