/*
 * Configures and drives the cashless MDB service as a static facade. `initCashlessDevice` builds
 * the `PaymentAppInfo`, saves the context, settings and payment callback, and starts
 * `MdbServiceManager`. `restartMdbService` reuses those saved values, so it depends on an earlier
 * init. Session actions are sent to the controller as small JSON objects whose "TYPE" is a
 * `ReportType` ordinal, and service events arrive through `iCompletionCallback`.
 */
package com.dorvovan.apiv3demo.mdb;

import android.content.Context;

import cn.dorvovan.mdbclient.MdbServiceManager;
import cn.dorvovan.mdbclient.constant.DeviceMode;
import cn.dorvovan.mdbclient.constant.LogLevel;
import cn.dorvovan.mdbclient.constant.ReportType;

import com.dorvovan.apiv3demo.GData;
import com.dorvovan.apiv3demo.DorvovanApplication;
import com.dorvovan.mdbservice.ICompletionCallback;
import com.dorvovan.mdbservice.IPaymentCallback;
import com.dorvovan.mdbservice.PaymentAppInfo;
import com.dorvovan.oaf.apiv3.DeviceEngine;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdbManager {
    /**
     * Saved by `initCashlessDevice` only so that a later restart can call `onStart` with the same
     * arguments.
     */
    private static Context mContext;
    public static final Logger mlog = LoggerFactory.getLogger(MdbManager.class.getSimpleName());
    private static PaymentAppInfo paymentAppInfo;
    private static IPaymentCallback paymentCallback;
    /**
     * Read once when the class loads, so `DorvovanApplication.deviceEngine` must already be set by
     * then or the model lookup in `initCashlessDevice` fails.
     */
    private static DeviceEngine deviceEngine = DorvovanApplication.deviceEngine;

    private static byte LEVEL_3 = 3;
    private static byte LEVEL_2 = 2;
    private static byte LEVEL_1 = 1;
    private static byte LEVEL_DEFAULT = 0;

    /**
     * Currently `LEVEL_DEFAULT`, which makes the level-3/default branch below run and turns
     * always-idle on.
     */
    private static byte FEATURE_LEVEL = LEVEL_DEFAULT;

    public static void closeMdbService() {
        MdbServiceManager.getInstance().onClose();
    }

    /**
     * Closes before starting because `onStart` is given the saved configuration again. If
     * `initCashlessDevice` has not run yet, null context, info and callback are passed.
     */
    public static void restartMdbService() {
        mlog.debug("call restartMdbService()");
        MdbServiceManager.getInstance().onClose();
        mlog.debug("call MdbServiceManager.getInstance().onStart()");
        MdbServiceManager.getInstance().onStart(mContext, paymentAppInfo, paymentCallback, iCompletionCallback);
    }

    private static final ICompletionCallback iCompletionCallback = new ICompletionCallback.Stub() {
        @Override
        public void onSuccess() {
            mlog.debug("call mdbClient success!!");
        }

        @Override
        public void onFailure(int retCode) {
            mlog.debug("call mdbClient failure retCode:{}", retCode);
        }

        @Override
        public void onAppUpdate() {
            // A service app update triggers a restart only when no trade is in progress; during a
            // trade, the update is just logged.
            mlog.debug("call onAppUpdate() isTrading:{}", GData.getInstance().isTrading());
            if (!GData.getInstance().isTrading())
                restartMdbService();
        }

        @Override
        public void onNotifyVMCInfo(String brand, String model) {
            mlog.debug("brand:{} model:{}", brand, model);
            StringBuilder vmcInfo = new StringBuilder();
            vmcInfo.append(brand).append("|");
            vmcInfo.append(model);

            // Brand and model are cached on the shared `MdbEntity` so other screens can read them
            // after the controller announces itself.
            MdbEntity.getInstance().setBrand(brand);
            MdbEntity.getInstance().setModel(model);
        }

        @Override
        public void onReportError(int reportType, boolean status, String errorMessage) {
            // `reportType` is used as an index into `ReportType.values()`, so a value outside that
            // range throws instead of logging.
            mlog.debug("ReportType:{} report success:{} error message:{}", ReportType.values()[reportType], status, errorMessage);
        }

        @Override
        public void onNotifyVMCInfo2(String brand, String model, String vmcSerialNo) {
            mlog.debug("brand:{} model:{} version:{}", brand, model, vmcSerialNo);
        }
    };

    public static void initCashlessDevice(Context context, IPaymentCallback callback) {
        mContext = context;
        paymentCallback = callback;

        PaymentAppInfo appinfo = new PaymentAppInfo();

        appinfo.setClientId("DORVOVAN DEMO");
        appinfo.setManufactureCode("XGD");
        appinfo.setModel(deviceEngine.getDeviceInfo().getModel());
        appinfo.setCountryCode("0250");
        appinfo.setDecimalPlaces((byte) 0);
        appinfo.setScaleFactor(1);
        appinfo.setResponseTime((byte) 60);

        appinfo.setLogLevel(LogLevel.ALL.ordinal());
        appinfo.setReaderFeatureLevel(FEATURE_LEVEL);
        appinfo.setEnableAlwaysIdle(false);
        // The earlier `setEnableAlwaysIdle(false)` stays in effect only for levels 1 and 2; level
        // 3 and the default enable it.
        if (FEATURE_LEVEL == LEVEL_3 || FEATURE_LEVEL == LEVEL_DEFAULT) {
            appinfo.setMonetaryFormat(0);
            appinfo.setEnableAlwaysIdle(true);
        }
        appinfo.setMonetaryFormat(0);
        appinfo.setRevalueApproved(false);
        appinfo.setRequestRefunds(false);
        appinfo.setDeviceMode(DeviceMode.CASHLESS);

        appinfo.setNotifyStatus(false);
        // Makes the service send ACK before it starts, as the inline note says.
        appinfo.setRespondAckFirst(true); //Send ACK response first and then start the service.

        appinfo.setSupportCashSale(true);
        appinfo.setDeviceType(0);
        appinfo.setDelayTm(0);
        appinfo.setWaitEndSessionTm(0);
        appinfo.setSupportMultiVend(false);
        appinfo.setSupportRemoteVend(false);

        paymentAppInfo = appinfo;

        // The service reports events asynchronously through `iCompletionCallback` and payment
        // events through `callback`.
        MdbServiceManager.getInstance().onStart(context, appinfo, callback, iCompletionCallback);
    }

    /**
     * Sends a BEGIN_SESSION report whose FUNDS field is the credit string passed through
     * unchanged; a JSON error is only logged, so nothing is sent.
     */
    public static void selectProduct(String credit) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("TYPE", ReportType.BEGIN_SESSION.ordinal());
            jsonObject.put("FUNDS", credit);
            MdbServiceManager.getInstance().reportToVMC(jsonObject.toString());
        } catch (JSONException e) {
            mlog.debug("selectProduct credit:{} error:{}", credit, e.getMessage());
        }
    }

    /**
     * Sends the trade outcome and the amount to the controller in one TRADE_RESULT report.
     */
    public static void reportTransactionResult(int tradeResult, String transResultAmount) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("TYPE", ReportType.TRADE_RESULT.ordinal());
            jsonObject.put("TRADE_RESULT", tradeResult);
            jsonObject.put("TRANS_RESULT_AMOUNT", transResultAmount);
            MdbServiceManager.getInstance().reportToVMC(jsonObject.toString());
        } catch (JSONException e) {
            mlog.debug("reportTransactionResult  error:{}", e.getMessage());
        }
    }

    /**
     * Asks the controller to cancel the current session; no amount or item is included.
     */
    public static void cancelProduct() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("TYPE", ReportType.CANCEL_SESSION_REQUEST.ordinal());
            MdbServiceManager.getInstance().reportToVMC(jsonObject.toString());
        } catch (JSONException e) {
            mlog.debug("cancelProduct  error:{}", e.getMessage());
        }
    }

    /**
     * Sends a SELECTION_REQUEST with fixed funds, item number and item option strings, so every
     * call requests the same selection.
     */
    public static void remoteVend() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("TYPE", ReportType.SELECTION_REQUEST.ordinal());
            jsonObject.put("FUNDS", "00C8");
            jsonObject.put("ITEMNUMBER", "0001");
            jsonObject.put("ITEMOPTION", "1");
            MdbServiceManager.getInstance().reportToVMC(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
