package cn.dorvovan.mdbclient.constant;

/**
 * 上报类型 (the ordinal is sent as TYPE)
 */
public enum ReportType {
    BEGIN_SESSION,
    TRADE_RESULT,
    CANCEL_SESSION_REQUEST,
    SELECTION_REQUEST
}
