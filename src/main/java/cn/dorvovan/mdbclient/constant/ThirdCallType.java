package cn.dorvovan.mdbclient.constant;

/**
 * 回调类型
 */

public class ThirdCallType {
    /**
     * 默认
     */
    public static final int ACTION_DEFAULT = 0;
    /**
     * 请求交易
     */
    public static final int ACTION_SALE = 1;
    /**
     * 取消交易
     */
    public static final int ACTION_CANCEL = 2;
    /**
     * 状态查询
     */
    public static final int ACTION_STATUS = 3;
    /**
     * 出货结果
     */
    public static final int ACTION_VEND_RESULT = 4;
    /**
     * 结束Session
     */
    public static final int ACTION_END_SESSION = 5;
}
