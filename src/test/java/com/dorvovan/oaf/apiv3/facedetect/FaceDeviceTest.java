/*
 * Checks that the face device from the API proxy's device engine fails when its face detection
 * service cannot be bound under Robolectric. One listener collects every code passed to either
 * callback, so each assertion on the shared list can tell callback results apart from direct
 * return values.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;

import com.dorvovan.face.entity.ResultInfo;
import com.dorvovan.oaf.apiv3.APIProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceDeviceTest {

    /** The face service's package name is blank, so no service can be bound, as on Android. */
    @Test
    public void failsWithoutTheFaceService() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric then refuses any bind to this component, which is the failure all the
        // assertions below expect.
        shadowOf(app).declareComponentUnbindable(
                new ComponentName("", "com.dorvovan.face.core.service.FaceDetectService"));
        FaceDevice face = APIProxy.getDeviceEngine(app).getFaceDevice();
        List<Integer> results = new ArrayList<>();
        OnFaceDetectListener listener = new OnFaceDetectListener() {
            @Override
            public void onInitResult(int retCode) {
                results.add(retCode);
            }

            @Override
            public void onDetectResult(int retCode, ResultInfo resultInfo) {
                results.add(retCode);
            }
        };

        face.initModel(new Bundle(), listener);
        // The init failure must arrive through onInitResult once, before initModel returns.
        assertEquals(List.of(-1), results);
        assertEquals(-1, face.startFaceDetect(listener));
        assertNull(face.getVersion());
        face.stopFaceDetect();
        // Neither the failed start nor stopping may add a callback, so only the init code is
        // listed.
        assertEquals(List.of(-1), results);
    }
}
