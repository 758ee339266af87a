package cn.dorvovan.mdbclient.constant;

/**
 * 设备模式
 */

public class DeviceMode {
    /**
     * 未知
     */
    public static final int UNKNOWN = 0;
    /**
     * 无现金模式
     */
    public static final int CASHLESS = 1;
    /**
     * 透传模式
     */
    public static final int TRANSMIT = 2;
}
