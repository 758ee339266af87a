/*
 * Told by PackageInstalledReceiver when the MDB service package is added, removed or replaced.
 */
package cn.dorvovan.mdbclient;

import cn.dorvovan.mdbclient.constant.PackageInstallType;

public interface AppInstalledChangeObserver {

    void onStatusChange(PackageInstallType packageInstallType);
}
