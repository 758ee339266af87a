package cn.dorvovan.mdbclient.constant;

/**
 * 交易结果 (the ordinal is sent as TRADE_RESULT)
 */
public enum TransResult {
    TRADE_SUCCESS
}
