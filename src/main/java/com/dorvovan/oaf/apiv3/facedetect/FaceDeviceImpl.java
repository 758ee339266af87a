/*
 * Implements FaceDevice by binding to a remote face-detection service and forwarding calls to its
 * FaceController. The first initModel call stores the bundle and listener and starts the bind.
 * Model initialisation then runs asynchronously in onServiceConnected, and its result comes back
 * through onInitListener. Later initModel calls, plus startFaceDetect and getVersion, need
 * mController, which stays null until the service connects and is cleared again on binder death,
 * disconnect or stopFaceDetect. Result codes from the service pass through resultConvert before
 * they reach the caller's listener.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.common.LogUtils;
import com.dorvovan.face.FaceController;
import com.dorvovan.face.OnDetectListener;
import com.dorvovan.face.OnInitListener;
import com.dorvovan.face.entity.ResultInfo;

public class FaceDeviceImpl implements FaceDevice {

    private Context mContext;
    /**
     * The remote controller is non-null only between onServiceConnected and the next death,
     * disconnect or stopFaceDetect call.
     */
    private FaceController mController;
    private Bundle mBundle;
    private OnFaceDetectListener mDetectListener;
    /**
     * This flag guards unbindService so that unbinding happens only while a bind is in effect.
     */
    private boolean mIsBindServiceSuccess;

    /**
     * These are the codes the remote service reports; resultConvert translates them into the codes
     * handed to callers.
     */
    private static final int SUCCESS = 0;
    private static final int FAILURE = -1;
    private static final int PARAM_ERROR = -2;
    private static final int OTHER_ERROR = -3;
    private static final int USER_EXIT = -4;
    private static final int TIME_OUT = -5;
    private static final int CALL_FREQUENTLY = -6;
    private static final int SDK_NOT_LOADED = -7;
    private static final int FACE_SERVICE_UNBIND = -8;

    public FaceDeviceImpl(Context context) {
        LogUtils.error("FaceDeviceImpl");
        mContext = context.getApplicationContext();
    }

    @Override
    public void initModel(Bundle bundle, OnFaceDetectListener listener) {
        // Null arguments return without any callback, so the caller receives no init result at
        // all.
        if (bundle == null || listener == null) {  // 参数错误
            LogUtils.error("");
            return;
        }

        mBundle = bundle;
        mDetectListener = listener;
        LogUtils.debug("");
        // With no controller, this call only starts the bind, and the return keeps it from calling
        // initModel on a null controller. A failed bind is reported at once as FAILURE; a
        // successful one defers initialisation to onServiceConnected.
        if (mController == null) {
            if (null == mContext) {
                mDetectListener.onInitResult(FAILURE);
                return;
            }

            Intent intent = new Intent();
            intent.setClassName("", "com.dorvovan.face.core.service.FaceDetectService");
            intent.setAction("com.dorvovan.face.core.service.face.recognition.service");
            mIsBindServiceSuccess = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            LogUtils.error("绑定人脸服务：{}", mIsBindServiceSuccess);
            if (!mIsBindServiceSuccess) {
                mDetectListener.onInitResult(FAILURE);
            }
            return;
        }

        try {
            LogUtils.info("开始初始化模型");
            // The return value is only logged; the real init result arrives later through
            // onInitListener.
            int ret = mController.initModel(mBundle, onInitListener);
            LogUtils.info("", ret);
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onInitResult(FAILURE);
        }
    }

    @Override
    public int startFaceDetect(OnFaceDetectListener listener) {
        try {
            // Without a connected controller the method returns FAILURE (-1) straight away,
            // without converting it.
            if (mController == null || listener == null) {  // 参数错误
                return FAILURE;
            }
            LogUtils.info("--------------- 开始调用人脸识别 ----------------");
            // Each detection result is converted before the caller sees it, so a TIME_OUT of -5
            // reaches the listener as -3.
            int ret = mController.startDetect(new OnDetectListener.Stub() {
                @Override
                public void onDetectResult(int result, ResultInfo resultInfo) throws RemoteException {
                    LogUtils.error("", result);
                    if (listener != null) {
                        listener.onDetectResult(resultConvert(result), resultInfo);
                    }
                }
            });
            LogUtils.error("开始启动人脸识别：{}", ret);
            return resultConvert(ret);
        } catch (RemoteException e) {
            e.printStackTrace();
            return FAILURE;
        }
    }

    @Override
    public void stopFaceDetect() {
        try {
            // Clearing the controller and listener and unbinding still happen even if stopDetect
            // throws RemoteException.
            if (mController != null) {
                mController.stopDetect();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mController = null;
        mDetectListener = null;

        // 解绑服务
        if (mIsBindServiceSuccess) {   // 绑定成功
            mContext.unbindService(connection);
            mIsBindServiceSuccess = false;
        }
    }

    @Override
    public String getVersion() {
        // Returns null when the service is not connected or the remote call fails.
        if (mController == null) {
            return null;
        }
        try {
            return mController.getVersionName();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Codes with no matching case, FAILURE included, fall through to -1. For example USER_EXIT -4
     * becomes -3001 and CALL_FREQUENTLY -6 becomes -3002, while SUCCESS 0 and PARAM_ERROR -2 keep
     * their values.
     */
    private int resultConvert(int code) {

        int result = FAILURE;

        switch (code) {
            case SUCCESS:
                result = 0;
                break;

            case PARAM_ERROR:
                result = -2;
                break;

            case OTHER_ERROR:
                result = -3999;
                break;

            case USER_EXIT:
                result = -3001;
                break;

            case TIME_OUT:
                result = -3;
                break;

            case CALL_FREQUENTLY:
                result = -3002;
                break;

            case SDK_NOT_LOADED:
                result = -3003;
                break;

            case FACE_SERVICE_UNBIND:
                result = -3004;
                break;
        }

        return result;
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // 监听人脸识别服务是否挂掉
            IBinder.DeathRecipient recipient = new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    LogUtils.error("set mCameraDecode = null");
                    mController = null;
                }
            };

            try {
                service.linkToDeath(recipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            mController = FaceController.Stub.asInterface(service);

            LogUtils.info("------------ 人脸服务绑定成功 ------------");
            mIsBindServiceSuccess = true;

            try {
                LogUtils.info("开始初始化模型");
                // Initialisation uses the bundle that initModel stored before starting the bind.
                int ret = mController.initModel(mBundle, onInitListener);
                LogUtils.error("", ret);
            } catch (RemoteException e) {
                e.printStackTrace();
                if (mDetectListener != null) {
                    mDetectListener.onInitResult(FAILURE);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.info("------------ 人脸服务已断开 ------------");

            // A disconnect unbinds and clears all connection state, so a fresh initModel is needed
            // before detection can run again.
            mContext.unbindService(connection);
            mIsBindServiceSuccess = false;
            mController = null;
            mDetectListener = null;
        }
    };

    /**
     * Forwards the converted init result to the current listener, and drops it if stopFaceDetect
     * or a disconnect has already cleared that listener.
     */
    private OnInitListener.Stub onInitListener = new OnInitListener.Stub() {
        @Override
        public void onInitResult(int result) throws RemoteException {
            LogUtils.error("", result);
            if (mDetectListener != null) {
                mDetectListener.onInitResult(resultConvert(result));
            }
        }
    };
}
