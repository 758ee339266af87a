/*
 * Receives the results of FaceDevice: the model load and each detection.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import com.dorvovan.face.entity.ResultInfo;

public interface OnFaceDetectListener {

    void onInitResult(int retCode);

    void onDetectResult(int retCode, ResultInfo resultInfo);
}
