/*
 * Whether a keyed-in CVV leaves the secure processor in plaintext or ciphered.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PECvvMode {
    PLAINTEXT_MODE,
    CIPHERTEXT_MODE
}
