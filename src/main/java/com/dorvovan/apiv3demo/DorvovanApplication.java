/*
 * The demo's Application: creates the SDK's device engine before any screen, so that MdbManager
 * finds it when it loads.
 */
package com.dorvovan.apiv3demo;

import android.app.Application;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;

public class DorvovanApplication extends Application {
    public static DeviceEngine deviceEngine;

    @Override
    public void onCreate() {
        super.onCreate();
        deviceEngine = APIProxy.getDeviceEngine(this);
    }
}
