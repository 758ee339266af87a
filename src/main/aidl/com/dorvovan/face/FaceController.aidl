// The face detection service that FaceDeviceImpl binds.
package com.dorvovan.face;

import android.os.Bundle;
import com.dorvovan.face.OnDetectListener;
import com.dorvovan.face.OnInitListener;

interface FaceController {
    int initModel(in Bundle bundle, OnInitListener listener);
    int startDetect(OnDetectListener listener);
    void stopDetect();
    String getVersionName();
}
