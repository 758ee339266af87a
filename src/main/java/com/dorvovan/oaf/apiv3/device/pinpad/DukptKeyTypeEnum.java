/*
 * Kind of an injected DUKPT key: initial PIN encryption key or base derivation key.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DukptKeyTypeEnum {
    IPEK,
    BDK
}
