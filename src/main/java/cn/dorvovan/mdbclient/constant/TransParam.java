package cn.dorvovan.mdbclient.constant;

/**
 * 参数名
 */

public class TransParam {

    /**
     * 请求类型
     */
    public static final String REQUEST_TYPE = "request_type";
    /**
     * 订单号
     */
    public static final String ORDER_NUMBER = "order_number";
    /**
     * 订单金额
     */
    public static final String ORDER_AMOUNT = "order_amount";
    /**
     * 订单结果
     */
    public static final String ORDER_RESULT = "order_result";

    /**
     * MDB当前状态
     */
    public static final String MDB_STATUS = "mdb_status";

    /**
     * 出货结果
     */
    public static final String VEND_RESULT = "vend_result";


    /**
     * 广播名
     */
    public static final String MDB_BROADCAST_NAME = "mdb.order.request";

    /**
     * 下单广播路径
     */
    public static final String ORDER_REQUEST_PATH = ".receiver.MdbRequestReceiver";
}
