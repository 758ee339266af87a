/*
 * Listens for package add, remove and replace broadcasts and forwards those that concern the MDB
 * service package to registered observers. A single instance, created lazily through
 * InstanceHolder, is both the registered receiver and the owner of the observer list. As a result,
 * every static register and unregister call acts on that one object. registerReceiver must run
 * before any broadcast is seen, while observers can be added at any time.
 */
package cn.dorvovan.mdbclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cn.dorvovan.mdbclient.constant.PackageInstallType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PackageInstalledReceiver extends BroadcastReceiver {
    private static String Tag = PackageInstalledReceiver.class.getSimpleName();
    private static String PackageName = "com.dorvovan.mdbservice";

    private final List<AppInstalledChangeObserver> mObservers = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String data = intent.getDataString();
        // Package broadcasts carry a package: URI as data, and other packages are ignored;
        // requireNonNull throws if the data is missing.
        if (!Objects.requireNonNull(data).contains(PackageName)) {
            return;
        }
        switch (Objects.requireNonNull(intent.getAction())) {
            case Intent.ACTION_PACKAGE_ADDED:
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                Log.d(Tag, "replacing:" + replacing);
                // An update sends ADDED with EXTRA_REPLACING true and then REPLACED; skipping the
                // first avoids reporting the update twice.
                if (!replacing) {
                    notifyObservers(PackageInstallType.ADDED);
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                notifyObservers(PackageInstallType.REMOVED);
                break;
            case Intent.ACTION_PACKAGE_REPLACED:
                notifyObservers(PackageInstallType.REPLACED);
                break;
            default:
                break;
        }
    }

    /**
     * 注册 PackageInstalledReceiver，监听Apk安装、卸载、替换广播
     */
    public static void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Without the package data scheme the filter would match none of these broadcasts, since
        // they carry package URIs.
        filter.addDataScheme("package");
        context.registerReceiver(InstanceHolder.INSTANCE, filter);
    }

    public static void unRegisterReceiver(Context context) {
        context.unregisterReceiver(InstanceHolder.INSTANCE);
    }

    /**
     * 在需要获取Apk安装、卸载结果的类中调用本方法，注册Apk安装结果的观察者
     */
    public static void registerObserver(AppInstalledChangeObserver observer) {
        if (observer == null) {
            return;
        }
        // Duplicate registrations are ignored, so each observer is notified once per event.
        if (!InstanceHolder.INSTANCE.mObservers.contains(observer)) {
            InstanceHolder.INSTANCE.mObservers.add(observer);
        }
    }

    /**
     * 在需要取消获取Apk安装、卸载结果的类中调用本方法，取消注册Apk安装结果的观察者
     */
    public static void unRegisterObserver(AppInstalledChangeObserver observer) {
        if (observer == null) {
            return;
        }
        InstanceHolder.INSTANCE.mObservers.remove(observer);
    }

    private void notifyObservers(PackageInstallType packageInstallType) {
        // Observers run synchronously inside onReceive and may unregister themselves meanwhile.
        for (AppInstalledChangeObserver observer : new ArrayList<>(mObservers)) {
            observer.onStatusChange(packageInstallType);
        }
    }

    private static class InstanceHolder {
        /**
         * Built on first use of InstanceHolder; class initialisation guarantees it is created only
         * once.
         */
        private static final PackageInstalledReceiver INSTANCE = new PackageInstalledReceiver();
    }


}
