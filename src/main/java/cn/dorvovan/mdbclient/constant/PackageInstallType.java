package cn.dorvovan.mdbclient.constant;

/**
 * 服务包安装变化类型
 */
public enum PackageInstallType {
    ADDED,
    REMOVED,
    REPLACED
}
