package cn.dorvovan.mdbclient.constant;

/**
 * 返回值
 */

public class ServiceResult {
    /**
     * 成功
     */
    public static final int SUCCESS = 0;
    /**
     * 不支持
     */
    public static final int NOT_SUPPORT = -1001;
    /**
     * 参数非法
     */
    public static final int PARAM_UNLEGAL = -1002;
    /**
     * 设备忙
     */
    public static final int MDB_BUSY = -1003;
    /**
     * 设备出错
     */
    public static final int DEVICE_ERROR = -1004;
}
