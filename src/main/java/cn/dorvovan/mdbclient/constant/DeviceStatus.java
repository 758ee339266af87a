package cn.dorvovan.mdbclient.constant;

/**
 * 设备状态 (no state is named by the client yet)
 */
public enum DeviceStatus {
}
