/*
 * Algorithm of the key that deciphers a KEK or a key written under a KEK (DES or triple DES).
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DecryptKeyAlgorithmEnum {
    DES,
    TDES
}
