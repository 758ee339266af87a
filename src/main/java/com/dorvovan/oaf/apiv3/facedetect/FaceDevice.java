/*
 * Face detection through the terminal's face service: load the model, detect, stop, and read the
 * service's version.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import android.os.Bundle;

public interface FaceDevice {

    /** Binds the face service if needed and loads the model; the result goes to onInitResult. */
    void initModel(Bundle bundle, OnFaceDetectListener listener);

    /** Starts a detection; results go to onDetectResult. Returns 0 when started. */
    int startFaceDetect(OnFaceDetectListener listener);

    /** Stops the detection and unbinds the service. */
    void stopFaceDetect();

    /** The service's version name, or null when no service is bound. */
    String getVersion();
}
