/*
 * Entry point of the SDK: hands out the one DeviceEngine of the process.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;

public class APIProxy {

    private static DeviceEngine sDeviceEngine;

    /** The engine of this process, created on the first call; later calls may pass null. */
    public static synchronized DeviceEngine getDeviceEngine(Context context) {
        if (sDeviceEngine == null) {
            sDeviceEngine = new DeviceEngineImpl(context.getApplicationContext());
            // record the calling app and this SDK's version in the terminal's SDK registry
            DorvovanSdkVersion sdkVersion = new DorvovanSdkVersion();
            DorvovanSdkVersion.SmartSDKInfo sdkInfo = new DorvovanSdkVersion.SmartSDKInfo();
            sdkInfo.setpName(context.getPackageName());
            sdkInfo.setsVersion(sdkVersion.getSdkVersion());
            sdkVersion.getDorvovanPackageUtil().writeSdkInfo(sdkInfo);
        }
        return sDeviceEngine;
    }
}
