package cn.dorvovan.mdbclient.constant;

/**
 * 日志级别 (the ordinal is sent as PaymentAppInfo.logLevel)
 */
public enum LogLevel {
    ALL
}
