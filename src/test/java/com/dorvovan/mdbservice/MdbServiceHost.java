/*
 * The host's part for the MDB service app: creates the stand-in service and registers its binder
 * with Robolectric for the explicit intent MdbServiceManager binds with, as Android would bind the
 * other app's service, with Android's unbinding behaviour.
 */
package com.dorvovan.mdbservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class MdbServiceHost {

    public static MdbService install() {
        MdbService service = Robolectric.setupService(MdbService.class);
        ComponentName name = new ComponentName("com.dorvovan.mdbservice", "com.dorvovan.mdbservice.MdbService");
        Intent intent = new Intent().setComponent(name);
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        host.setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        // as on Android, unbinding does not call onServiceDisconnected
        host.setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }
}
