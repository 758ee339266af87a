/*
 * How a DUKPT key sent with a transport key is enciphered under that transport key.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum CipherTypeEnum {
    ECB,
    CBC
}
