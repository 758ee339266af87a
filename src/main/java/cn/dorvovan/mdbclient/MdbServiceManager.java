/*
 * Binds an Android client to the remote MDB service and relays calls to it over AIDL. onStart
 * records the context, callbacks and payment info, then binds. When the binding arrives,
 * startMdbService registers the callbacks and sends the payment info as JSON to init; only when
 * init returns 0 does it start the service and report success. The binder, the connection flag and
 * the stored callbacks are shared state that every later call reads. onClose undoes this in
 * reverse order, and install broadcasts for the service package come back through onStatusChange.
 */
package cn.dorvovan.mdbclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.dorvovan.mdbclient.constant.PackageInstallType;
import cn.dorvovan.mdbclient.constant.ServiceResult;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorvovan.mdbservice.IAgeVerificationCallback;
import com.dorvovan.mdbservice.ICompletionCallback;
import com.dorvovan.mdbservice.IMdbServiceAidl;
import com.dorvovan.mdbservice.IPaymentCallback;
import com.dorvovan.mdbservice.PaymentAppInfo;

/**
 * @brief Current class serve as MDB service external interface implementation,
 * also called entry class of this project
 */
public class MdbServiceManager implements MdbService, AppInstalledChangeObserver {
    private static final String TAG = MdbServiceManager.class.getSimpleName();

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile MdbServiceManager instance;

    /**
     * Holds the last result of init or close; 0 from init is the only value that leads to start.
     */
    private int errCode = 0;

    // remote object
    private static IMdbServiceAidl mdbServiceAidl = null;

    // Application context
    private Context mContext;

    // callback object
    private IPaymentCallback iPaymentCallback = null;
    /**
     * Receives success, failure codes and app-update notices; most paths call it without a null
     * check, so onStart must supply it first.
     */
    private ICompletionCallback iCompletionCallback;


    // flag control by service is connected
    private boolean isServiceConnected = false;

    // flag control by service is bound; stays set while init fails or the connection is lost
    private boolean isServiceBound = false;

    // service properties about payment terminal
    private PaymentAppInfo mPaymentInfo;

    // MDB service info definition
    private final String MDB_SERVICE_PACKAGE_NAME = "com.dorvovan.mdbservice";
    private final String MDB_SERVICE_CLASS_NAME = "com.dorvovan.mdbservice.MdbService";
    /**
     * Static, so it tracks the single shared receiver across all manager instances; onClose uses
     * it to avoid unregistering a receiver that was never registered, which Android rejects with
     * an exception.
     */
    private static boolean registerReceiver = false;

    // callback object about age verification
    private IAgeVerificationCallback iAgeVerificationCallback = null;

    public static MdbServiceManager getInstance() {
        if (instance == null) {
            synchronized (MdbServiceManager.class) {
                if (instance == null) {
                    instance = new MdbServiceManager();
                }
            }
        }
        return instance;
    }

    private static boolean isRegisterReceiver() {
        return registerReceiver;
    }

    private static void setRegisterReceiver(boolean bRegisterReceiver) {
        registerReceiver = bRegisterReceiver;
    }

    /**
     * Public, so instances besides the singleton can exist; they all share the static binder and
     * receiver flag.
     */
    public MdbServiceManager() {
    }

    private boolean isServiceConnected() {
        return this.isServiceConnected;
    }

    private void setConnectService(boolean serviceConnected) {
        isServiceConnected = serviceConnected;
    }

    private void debugLog(String str) {
    }

    /**
     * Service start control method triggered by client
     *
     * @param context       :  Application context
     * @param paymentAppInfo:  Payment terminal app feartures
     * @param paymentCallback: Callback object
     */
    public void onStart(Context context, PaymentAppInfo paymentAppInfo, IPaymentCallback paymentCallback, ICompletionCallback completionCallback) {
        mContext = context;
        iPaymentCallback = paymentCallback;
        iCompletionCallback = completionCallback;
        mPaymentInfo = paymentAppInfo;

        // return failed if service has been connected
        if (!isServiceConnected()) {
            // Binding is asynchronous; initialisation happens later in onServiceConnected (at once
            // on a binder already held), so the caller learns the outcome only through the
            // completion callback.
            bindMdbService();
            PackageInstalledReceiver.registerReceiver(mContext);
            setRegisterReceiver(true);
        } else {
            try {
                // A second onStart while connected is refused with -1003 instead of rebinding,
                // though the fields above have already been overwritten.
                iCompletionCallback.onFailure(ServiceResult.MDB_BUSY);
            } catch (RemoteException e) {
                Log.d(TAG, "iCompletionCallback.onFailure(ServiceResult.MDB_BUSY)");
            }
        }
    }

    /**
     * Disable current MDB service status
     */
    private void closeDevice() {
        // Nothing to close if onStart never ran.
        if (mContext == null || mPaymentInfo == null) {
            return;
        }

        if (!isServiceConnected()) {
            return;
        }

        if (mdbServiceAidl != null) {
            try {
                // Disable callback
                if (iPaymentCallback != null) {
                    // Both callbacks are unregistered together, mirroring registerCallback in
                    // startMdbService.
                    mdbServiceAidl.unregisterCallback(iPaymentCallback, iCompletionCallback);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "mdbServiceAidl.unregisterCallback()");
            }

            try {
                // close service
                errCode = mdbServiceAidl.close();
            } catch (RemoteException e) {
                Log.d(TAG, "mdbServiceAidl.close()");
            }
        }

    }

    /**
     * Disable current MDB service
     */
    public void onClose() {
        // The receiver goes first so no install broadcast reaches this object during teardown.
        if (isRegisterReceiver()) {
            PackageInstalledReceiver.unRegisterObserver(this);
            PackageInstalledReceiver.unRegisterReceiver(mContext);
            setRegisterReceiver(false);
        }
        // closeDevice must run before unBindService, which nulls the binder and clears the
        // connection flag that closeDevice checks.
        closeDevice();
        unBindService();
    }

    /**
     * Transfer string data to control board
     *
     * @param data string to be transfer
     */
    public void reportToVMC(String data) {
        // Calls made before the binding completes or after close are dropped without notice.
        if (!isServiceConnected()) {
            return;
        }

        if (mdbServiceAidl != null) {
            try {
                mdbServiceAidl.reportToVMC(data);
            } catch (RemoteException e) {
                Log.d(TAG, "reportToVMC reportData:" + data + "\nerror:" + e.getMessage());
            }
        }
    }

    @Override
    public long getMDBReceiveTimestamp() {
        // Stays 0 when not connected or when the remote call fails.
        long ts = 0;
        try {
            if (isServiceConnected()) {
                ts = mdbServiceAidl.getMdbCommandReceiveTime();
            }
        } catch (RemoteException e) {
            Log.d(TAG, "getMdbCommandReceiveTime error:" + e.getMessage());
        }
        return ts;
    }

    /**
     * Register age verification callback
     */
    public void onInitAgeVerification(IAgeVerificationCallback iAgeVerificationallback) {
        iAgeVerificationCallback = iAgeVerificationallback;
        if (!isServiceConnected()) {
            try {
                iCompletionCallback.onFailure(-1);
            } catch (RemoteException e) {
                return;
            }
            return;
        }
        try {
            // A remote failure here reaches the caller as an unchecked RuntimeException.
            mdbServiceAidl.registerAgeCallback(iAgeVerificationCallback);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }

    }

    public void deleteMDBLog() {
        try {
            // A no-op when never bound; the binder is static, so one obtained by another instance
            // also counts.
            if (mdbServiceAidl != null) {
                mdbServiceAidl.deleteMDBLog();
            }
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    private void bindMdbService() {
        // The static binder outlives any one instance, so a second bind is skipped while one is
        // held, and init runs again on the held binder.
        if (mdbServiceAidl != null) {
            debugLog("mdbServiceAidl != null");
            startMdbService();
            return;
        }
        debugLog("start to call bindMdbService()");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(MDB_SERVICE_PACKAGE_NAME, MDB_SERVICE_CLASS_NAME));
        // BIND_AUTO_CREATE starts the service if it is not running; the result arrives through
        // mdbServiceConn.
        mContext.bindService(intent, mdbServiceConn, Context.BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    private void unBindService() {
        if (!isServiceBound) {
            return;
        }
        debugLog("call unbindService()");
        mContext.unbindService(mdbServiceConn);
        isServiceBound = false;
        iPaymentCallback = null;
        setConnectService(false);

        // Clearing the binder lets the next onStart bind afresh instead of taking the early return
        // in bindMdbService.
        mdbServiceAidl = null;
    }

    private final ServiceConnection mdbServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            debugLog("call onServiceConnected()");
            // asInterface wraps the raw binder in a proxy for the AIDL interface.
            mdbServiceAidl = IMdbServiceAidl.Stub.asInterface(service);
            startMdbService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service connection is lost. State is reset so later calls become
            // no-ops and onStart may reconnect, and then the client is sent -1004.
            mdbServiceAidl = null;
            iPaymentCallback = null;
            setConnectService(false);
            debugLog("mdbServiceAidl onServiceDisconnected");
            try {
                iCompletionCallback.onFailure(ServiceResult.DEVICE_ERROR);
            } catch (RemoteException e) {
                Log.d(TAG, "onFailure(ServiceResult.DEVICE_ERROR) error:" + e.getMessage());
            }
        }
    };

    private void startMdbService() {
        try {
            mdbServiceAidl.registerCallback(iPaymentCallback, iCompletionCallback);
            // The flag is raised before init and lowered again below if init returns non-zero.
            setConnectService(true);

            Gson gson = new GsonBuilder().create();
            // Gson turns the PaymentAppInfo fields into a JSON string, which init receives as its
            // argument.
            String sPaymentAppInfo = gson.toJson(mPaymentInfo);
            debugLog("sPaymentAppInfo:" + sPaymentAppInfo);

            errCode = mdbServiceAidl.init(sPaymentAppInfo);
            debugLog("mdbService init:" + errCode);

            if (errCode == ServiceResult.SUCCESS) {
                mdbServiceAidl.start();
                iCompletionCallback.onSuccess();
                // The install observer is added only after a successful start, so onAppUpdate is
                // reported only for a running session.
                PackageInstalledReceiver.registerObserver(MdbServiceManager.this);
            } else {
                setConnectService(false);
                iCompletionCallback.onFailure(errCode);
            }
        } catch (RemoteException e) {
            // A remote failure here lowers the flag and is reported to the completion callback.
            Log.d(TAG, e.getMessage());
            setConnectService(false);
            try {
                iCompletionCallback.onFailure(ServiceResult.DEVICE_ERROR);
            } catch (RemoteException ex) {
                Log.d(TAG, "onFailure(ServiceResult.DEVICE_ERROR) error:" + ex.getMessage());
            }
        }
    }

    @Override
    public void onStatusChange(PackageInstallType packageInstallType) {
        debugLog("packageInstallType:" + packageInstallType);
        // REMOVED is ignored; the receiver sends ADDED only for fresh installs, so an update
        // arrives here as REPLACED.
        if (packageInstallType == PackageInstallType.REPLACED || packageInstallType == PackageInstallType.ADDED) {
            try {
                iCompletionCallback.onAppUpdate();
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
