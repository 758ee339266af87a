/*
 * The RSA transport key pair that getTransportKey generates for a master key index.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum TransportKeyTypeEnum {
    RSA_1024,
    RSA_2048
}
