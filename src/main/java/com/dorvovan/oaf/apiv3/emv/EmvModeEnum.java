/*
 * How a contactless card was read: EMV mode, or magnetic-stripe data mode (MSD).
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvModeEnum {
    EMV,
    MSD
}
