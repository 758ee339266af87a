/*
 * The public-key algorithm of the offline data authentication: RSA, or SM2 (national algorithm).
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvAlgorithmTypeEnum {
    RSA,
    SM2
}
