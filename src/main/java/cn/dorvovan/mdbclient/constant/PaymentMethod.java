package cn.dorvovan.mdbclient.constant;

/**
 * 支付模式
 */

public class PaymentMethod {
    /**
     * 未知
     */
    public static final int UNKNOWN = 0;
    /**
     * 硬币机
     */
    public static final int COIN = 1;
    /**
     * 纸币机
     */
    public static final int BILL = 2;
    /**
     * 电子现金
     */
    public static final int CASHLESS = 3;
}
