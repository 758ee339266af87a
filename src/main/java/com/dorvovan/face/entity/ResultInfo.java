/*
 * The parcelable result of one face detection, declared in ResultInfo.aidl for the face service's
 * OnDetectListener. The SDK only hands it on to OnFaceDetectListener and reads nothing from it, so
 * it carries no fields here.
 */
package com.dorvovan.face.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ResultInfo implements Parcelable {

    public static final Creator<ResultInfo> CREATOR = new Creator<ResultInfo>() {
        @Override
        public ResultInfo createFromParcel(Parcel in) {
            return new ResultInfo();
        }

        @Override
        public ResultInfo[] newArray(int size) {
            return new ResultInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
