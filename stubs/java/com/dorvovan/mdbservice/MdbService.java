/*
 * Stands in for the MDB service app (package com.dorvovan.mdbservice), the other program that
 * drives the MDB bus to the vending machine controller. Plain: it keeps what the payment app gives
 * it (callbacks, the payment info of init, each reportToVMC message and the time the last one
 * arrived, the age-verification callback) and answers from that. It plays the vending machine's
 * side only as far as passing on what it is given: a request to the registered payment callbacks,
 * the controller's brand and model to the registered completion callbacks. The host binds it as
 * Android would bind the other app's service.
 */
package com.dorvovan.mdbservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import cn.dorvovan.mdbclient.constant.ServiceResult;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

public class MdbService extends Service {
    private static final String TAG = "MdbService";

    private final RemoteCallbackList<IPaymentCallback> paymentCallbacks = new RemoteCallbackList<>();
    private final RemoteCallbackList<ICompletionCallback> completionCallbacks = new RemoteCallbackList<>();
    private final List<String> reports = new ArrayList<>();
    private volatile long lastReportTime;
    private volatile PaymentAppInfo paymentAppInfo;
    private volatile boolean started;
    private volatile IAgeVerificationCallback ageVerificationCallback;

    private final IMdbServiceAidl.Stub binder = new IMdbServiceAidl.Stub() {
        @Override
        public void registerCallback(IPaymentCallback paymentCallback, ICompletionCallback completionCallback) {
            if (paymentCallback != null) {
                paymentCallbacks.register(paymentCallback);
            }
            if (completionCallback != null) {
                completionCallbacks.register(completionCallback);
            }
        }

        @Override
        public void unregisterCallback(IPaymentCallback paymentCallback, ICompletionCallback completionCallback) {
            if (paymentCallback != null) {
                paymentCallbacks.unregister(paymentCallback);
            }
            if (completionCallback != null) {
                completionCallbacks.unregister(completionCallback);
            }
        }

        @Override
        public int init(String paymentAppInfoJson) {
            PaymentAppInfo info;
            try {
                info = new Gson().fromJson(paymentAppInfoJson, PaymentAppInfo.class);
            } catch (JsonParseException e) {
                info = null;
            }
            if (info == null) {
                Log.w(TAG, "init: unreadable payment info " + paymentAppInfoJson);
                return ServiceResult.PARAM_UNLEGAL;
            }
            paymentAppInfo = info;
            Log.i(TAG, "init: " + paymentAppInfoJson);
            return ServiceResult.SUCCESS;
        }

        @Override
        public void start() {
            started = true;
            Log.i(TAG, "started");
        }

        @Override
        public int close() {
            started = false;
            Log.i(TAG, "closed");
            return ServiceResult.SUCCESS;
        }

        @Override
        public void reportToVMC(String data) {
            synchronized (reports) {
                reports.add(data);
            }
            lastReportTime = System.currentTimeMillis();
            Log.i(TAG, "reportToVMC: " + data);
        }

        @Override
        public long getMdbCommandReceiveTime() {
            return lastReportTime;
        }

        @Override
        public void registerAgeCallback(IAgeVerificationCallback callback) {
            ageVerificationCallback = callback;
        }

        @Override
        public void deleteMDBLog() {
            synchronized (reports) {
                reports.clear();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Passes a request (JSON keyed by the TransParam names) on to each registered payment callback. */
    public void passPaymentRequest(String request) {
        int count = paymentCallbacks.beginBroadcast();
        try {
            for (int i = 0; i < count; i++) {
                try {
                    paymentCallbacks.getBroadcastItem(i).onPaymentRequest(request);
                } catch (RemoteException e) {
                    Log.w(TAG, "onPaymentRequest", e);
                }
            }
        } finally {
            paymentCallbacks.finishBroadcast();
        }
    }

    /** Passes the controller's brand and model on to each registered completion callback. */
    public void notifyVmcInfo(String brand, String model) {
        int count = completionCallbacks.beginBroadcast();
        try {
            for (int i = 0; i < count; i++) {
                try {
                    completionCallbacks.getBroadcastItem(i).onNotifyVMCInfo(brand, model);
                } catch (RemoteException e) {
                    Log.w(TAG, "onNotifyVMCInfo", e);
                }
            }
        } finally {
            completionCallbacks.finishBroadcast();
        }
    }

    /** The payment info of the last successful init, or null. */
    public PaymentAppInfo getPaymentAppInfo() {
        return paymentAppInfo;
    }

    public boolean isStarted() {
        return started;
    }

    /** The reportToVMC messages kept since the last deleteMDBLog. */
    public List<String> getReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /** How many payment and completion callbacks are registered. */
    public int getCallbackCount() {
        return paymentCallbacks.getRegisteredCallbackCount() + completionCallbacks.getRegisteredCallbackCount();
    }

    public IAgeVerificationCallback getAgeVerificationCallback() {
        return ageVerificationCallback;
    }
}
