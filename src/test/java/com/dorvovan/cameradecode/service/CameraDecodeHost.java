/*
 * The host's part for the camera decode app: creates the stand-in service and registers its binder
 * with Robolectric for the intent ScannerImpl binds with, as Android would bind the other app's
 * service.
 */
package com.dorvovan.cameradecode.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CameraDecodeHost {

    public static CameraDecodeService install() {
        Intent intent = new Intent("com.dorvovan.cameradecode.service")
                .setPackage("com.dorvovan.cameradecode.service");
        CameraDecodeService service = Robolectric.setupService(CameraDecodeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.dorvovan.cameradecode.service", CameraDecodeService.class.getName()),
                service.onBind(intent));
        return service;
    }
}
