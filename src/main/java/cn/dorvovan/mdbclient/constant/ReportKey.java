package cn.dorvovan.mdbclient.constant;

/**
 * 回调KEY
 */

public class ReportKey {
    /**
     * 类型
     */
    public static final String TYPE = "TYPE";
    /**
     * 资金
     */
    public static final String FUNDS = "FUNDS";
    /**
     * 商品编号
     */
    public static final String ITEMNUMBER = "ITEMNUMBER";
    /**
     * 商品选项
     */
    public static final String ITEMOPTION = "ITEMOPTION";
    /**
     * 用户自定义数据块
     */
    public static final String USER_DEFINED_DATA = "USER_DEFINED_DATA";
    /**
     * 命令数据
     */
    public static final String COMMAND_DATA = "COMMAND_DATA";
    /**
     * 是否可以续值
     */
    public static final String ENABLE_REVALUE = "ENABLE_REVALUE";
    /**
     * 日志级别
     */
    public static final String MDB_LOG_LEVEL = "MDB_LOG_LEVEL";
    /**
     * 交易结果
     */
    public static final String TRADE_RESULT = "TRADE_RESULT";
    /**
     * 交易结果金额
     */
    public static final String TRANS_RESULT_AMOUNT = "TRANS_RESULT_AMOUNT";
}
