/*
 * Why the last contactless transaction stopped, as the kernel reports it: constant i is the
 * kernel's error code i.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum QpbocErrCodeEnum {
    NONE,
    OVER_TRANS_LIMIT,
    CARD_EXPIRED,
    CARD_DECLINED,
    NO_APP
}
