/*
 * Starts the demo on the Robolectric host: binds the MDB and camera decode service stand-ins as
 * the other apps' services (the face service, whose package name is blank, cannot be bound), lets Robolectric build the real DorvovanApplication from the manifest, starts the
 * launcher and prints what the screen shows. Run with: mvn -q test -Dtest=StartApp
 */
package com.dorvovan.apiv3demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvovan.cameradecode.service.CameraDecodeHost;
import com.dorvovan.mdbservice.MdbServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MdbServiceHost.install();
        CameraDecodeHost.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(
                new ComponentName("", "com.dorvovan.face.core.service.FaceDetectService"));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("application: " + app.getClass().getName()
                + (DorvovanApplication.deviceEngine != null ? " (device engine ready)" : ""));
        System.out.println("action bar: " + launcher.getActionBar().getTitle());
        print(launcher.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
