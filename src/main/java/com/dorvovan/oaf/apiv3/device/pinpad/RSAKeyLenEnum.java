/*
 * Modulus length of a pinpad RSA key.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum RSAKeyLenEnum {
    RSA_1024,
    RSA_2048
}
