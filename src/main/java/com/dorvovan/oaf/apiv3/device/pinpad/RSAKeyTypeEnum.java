/*
 * Which half of a pinpad RSA key pair a call uses.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum RSAKeyTypeEnum {
    PUBLIC_KEY,
    PRIVATE_KEY
}
