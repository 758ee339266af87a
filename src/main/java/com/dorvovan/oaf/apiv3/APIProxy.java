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
        }
        return sDeviceEngine;
    }
}
