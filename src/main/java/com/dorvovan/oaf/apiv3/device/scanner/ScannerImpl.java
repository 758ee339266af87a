/*
 * Serves two scanning paths. Live camera scanning goes through a bound remote CameraDecode
 * service: initScanner either binds it or reconfigures it, the connection callback finishes setup,
 * startScan forwards to it, and stopScan stops it and unbinds. Still-image decoding goes through
 * an ImageDecoder from DecoderFactory, cached in DecoderInfo for one image size until
 * closeDecoder. mCameraDecode is shared between these methods and the binder callbacks, which set
 * it or clear it to null. startScan only works after an init result of 0.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dorvovan.cameradecode.aidl.CameraDecode;
import com.dorvovan.cameradecode.aidl.OnDecodeListener;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ScannerImpl implements Scanner {

    /**
     * Codes sent by the remote service; resultConvert maps them to the values handed to callers,
     * and some methods also return these values directly.
     */
    private static final int     SUCCESS          = 0;               // 执行成功
    private static final int     FAIL          = -1;              // 失败,包括解码服务运行异常
    private static final int     PARAM_INVALID   = -2;             // 传入参数无效
    private static final int     TIMEOUT         = -3;             // 超时未返回结果
    private static final int     DEVICE_BUSY     = -4;             // 正在执行扫码，请先调用stopScan()
    private static final int     CANCEL      = -5;                // 扫码行为被终端取消

    private static final String IS_PREVIEW = "isNoDsp";             //预览
    private static final String IS_AUTO_FOCUS = "is_auto_focus"; //自动聚焦
    private static final String INTERVAL = "interval";   //连扫间隔
    private static final String IS_BLUK_MODE = "is_bluk_mode";
    private static final String IS_USE_FRONT_CCD = "is_use_front_ccd";

    /**
     * Android自带解码和纽特捷解码
     */
    class DecoderInfo {
        /**
         * Cache for the still-image path; it is rebuilt only when the frame size changes or no
         * decoder exists.
         */
        int imageWidth;
        int imageHeight;
        ImageDecoder imageDecoder;
        Set<SymbolEnum> symbolEnums;
    }

    private CameraDecode mCameraDecode;
    private ScannerCfgEntity mScannerCfgEntity;
    private Context mContext;
    private OnScannerListener mListener;
    private final DecoderInfo mDecoderInfo;

    ScannerImpl(Context context) {
        LogUtils.error("ScannerImpl");
        this.mContext = context.getApplicationContext();

        this.mDecoderInfo = new DecoderInfo();
    }

    @Override
    public void initScanner(ScannerCfgEntity scannerCfg, OnScannerListener listener) {

        // Null arguments return silently, and no init result is reported.
        if (scannerCfg == null || listener == null) {
            return;
        }

        try {
            LogUtils.error("initScanner");
            // Stored before binding because onServiceConnected reads both later to finish setup
            // and report the result.
            this.mScannerCfgEntity = scannerCfg;
            this.mListener = listener;


            // Read once: the binder death callback may clear the field at any time.
            CameraDecode cameraDecode = this.mCameraDecode;
            if (cameraDecode == null) {
                LogUtils.debug("mCameraDecode == null");
                if (this.mContext == null) {
                    LogUtils.debug("mContext == null");
                    // The listener is cleared before the failure callback, so a later connect
                    // event reports nothing to it.
                    mListener = null;
                    listener.onInitResult(-1);
                } else {
                    LogUtils.debug("bindService");
                    Intent intent = new Intent();
                    intent.setAction("com.dorvovan.cameradecode.service");
                    intent.setPackage("com.dorvovan.cameradecode.service");
                    // The result arrives asynchronously through mConn once the service connects;
                    // this branch calls no callback itself.
                    this.mContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
                }
            } else {
                Bundle data;
                if (scannerCfg.getCustomBundle() == null) {
                    data = new Bundle();
                } else {
                    data = scannerCfg.getCustomBundle();
                }

                data.putBoolean(IS_USE_FRONT_CCD, scannerCfg.isUsedFrontCcd());
                data.putBoolean(IS_BLUK_MODE, scannerCfg.isBulkMode());
                data.putInt(INTERVAL, scannerCfg.getInterval());
                data.putBoolean(IS_AUTO_FOCUS, scannerCfg.isAutoFocus());
                // The key holds the inverse of isNeedPreview, so a config that needs preview
                // stores false.
                data.putBoolean(IS_PREVIEW, !scannerCfg.isNeedPreview());
                data = bundleConvert(scannerCfg, data);
                LogUtils.debug("initScanner IS_BLUK_MODE{}:", scannerCfg.isBulkMode());
                LogUtils.debug("initScanner IS_BLUK_MODE{}:", data.getBoolean(IS_BLUK_MODE));
                cameraDecode.initScanner(data);
                // A RemoteException from the call above skips this, so the listener then hears
                // nothing.
                listener.onInitResult(0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes one boolean per symbology, keyed by getValue(). With no list every symbology is set
     * true. With a list, all are first set false and then the listed ones true, so an empty list
     * leaves every symbology off.
     */
    private Bundle bundleConvert(ScannerCfgEntity scannerCfg, Bundle bundle) {
        // 配置支持条码 支持的
        List<SymbolEnum> list = scannerCfg.getSymbolEnumList();
        if (list == null) {
            LogUtils.debug("bundleConvert app does not config the SymbolEnumList, enable all SymbolEnum");
            for (SymbolEnum symbolEnum : SymbolEnum.values()) {
                bundle.putBoolean(symbolEnum.getValue(), true);
            }
        } else {
            LogUtils.debug("bundleConvert app config the SymbolEnumList, disable all SymbolEnum first");
            for (SymbolEnum symbolEnum : SymbolEnum.values()) {
                bundle.putBoolean(symbolEnum.getValue(), false);
            }
            LogUtils.debug("bundleConvert config the SymbolEnumList second");
            for (SymbolEnum symbolEnum : scannerCfg.getSymbolEnumList()) {
                bundle.putBoolean(symbolEnum.getValue(), true);
            }

        }
        return bundle;
    }


    private ServiceConnection mConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtils.error("onServiceConnected");
            try {
                // If the service process dies, the reference is dropped so that startScan reports
                // FAIL instead of calling a dead binder.
                IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        LogUtils.error("set mCameraDecode = null");
                        mCameraDecode = null;
                    }
                };
                service.linkToDeath(deathRecipient, 0);
                CameraDecode cameraDecode = CameraDecode.Stub.asInterface(service);
                mCameraDecode = cameraDecode;
                Bundle data;
                // mScannerCfgEntity is set in initScanner before bindService, which is what makes
                // it non-null here.
                if (mScannerCfgEntity.getCustomBundle() == null) {
                    data = new Bundle();
                    LogUtils.error("Scanner not custom");
                } else {
                    data = mScannerCfgEntity.getCustomBundle();
                    LogUtils.error("Scanner custom");
                }
                data.putBoolean(IS_USE_FRONT_CCD, mScannerCfgEntity.isUsedFrontCcd());
                data.putBoolean(IS_BLUK_MODE, mScannerCfgEntity.isBulkMode());
                data.putInt(INTERVAL, mScannerCfgEntity.getInterval());
                data.putBoolean(IS_AUTO_FOCUS, mScannerCfgEntity.isAutoFocus());
                data.putBoolean(IS_PREVIEW, !mScannerCfgEntity.isNeedPreview());
                data = bundleConvert(mScannerCfgEntity, data);
                cameraDecode.initScanner(data);
                // Checked because an earlier disconnect or a missing context may have cleared the
                // listener.
                if(mListener != null){
                    mListener.onInitResult(0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            LogUtils.error("onServiceDisconnected");
            mCameraDecode = null;
            if(mListener != null){
                // The listener is cleared after reporting -1, so if the system later reconnects,
                // setup runs again but no init result is sent.
                mListener.onInitResult(-1);
            }
            mListener = null;
        }
    };

    /**
     * Turns a service code into the value given to callers. Known codes keep their value except
     * DEVICE_BUSY (-4), which becomes -1, and CANCEL (-5), which becomes -2001. Any unknown code,
     * for example 7, falls to -1.
     */
    private int resultConvert(int sdkResult) {
        int dorvovanResult;
        switch (sdkResult) {
            case SUCCESS:
                dorvovanResult = 0;
                break;
            case PARAM_INVALID:
                dorvovanResult = -2;
                break;
            case TIMEOUT:
                dorvovanResult = -3;
                break;
            case DEVICE_BUSY:
                dorvovanResult = -1;
                break;
            case CANCEL:
                dorvovanResult = -2001;
                break;
            case FAIL:
            default:
                dorvovanResult = -1;
                break;
        }
        return dorvovanResult;
    }

    @Override
    public int startScan(int timeout, OnScannerListener listener) {

        try {
            LogUtils.debug("startScan");
            // A timeout of 0 passes this check; invalid input returns -2 without calling the
            // listener.
            if (timeout < 0 || listener == null) {
                return PARAM_INVALID;
            }

            // Read once: the binder death callback may clear the field at any time.
            CameraDecode cameraDecode = this.mCameraDecode;
            if (cameraDecode == null) {
                // Without a connected service the failure is reported both through the listener
                // and as the return value.
                listener.onScannerResult(FAIL, null);
                return FAIL;
            } else {
                int sdkResult = cameraDecode.startScan(timeout, new OnDecodeListener.Stub() {
                    @Override
                    public void onDecodeResult(final int retCode, final String data) {
                        LogUtils.debug("startScan callback retCode:{}", retCode, data);
                        // The callback uses the listener passed to this call, not mListener, so
                        // each scan reports to its own caller.
                        listener.onScannerResult(resultConvert(retCode), data);
                    }

                    @Override
                    public void onDecodeResult02(final int retCode, final String type, final String data) {
                        // This variant is only logged; nothing reaches the listener.
                        LogUtils.debug("startScan callback02 retCode:{} type:{} value:{}", retCode, type, data);
                    }

                    @Override
                    public void onDecodeResult03(final int retCode, final String type, final byte[] data) {
                        LogUtils.debug("startScan callback03 retCode:{} type:{} value:{}", retCode, type, ByteUtils.byteArray2HexString(data));
                        // Byte results are handed on as a hex string, the same form the
                        // still-image path produces.
                        listener.onScannerResult(resultConvert(retCode), ByteUtils.byteArray2HexString(data));
                    }
                });
                return resultConvert(sdkResult);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached only after a RemoteException; the listener is not told in that case.
        return FAIL;
    }

    @Override
    public void stopScan() {
        LogUtils.error("stopScan");
        try {
            // Read once: the binder death callback may clear the field at any time.
            CameraDecode cameraDecode = mCameraDecode;
            if (cameraDecode != null) {
                LogUtils.error("mCameraDecode");
                cameraDecode.stopScan();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            // Dropping the reference and unbinding, also after the service died or its stop call
            // failed, means the next initScanner has to bind again.
            mCameraDecode = null;

            if (mContext != null) {
                LogUtils.error("unbindService");
                try {
                    mContext.unbindService(mConn);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public String decode(byte[] imageData, int imageWidth, int imageHeight) {
        // Enables the full fixed list of fourteen symbologies and then delegates to the set-taking
        // overload.
        Set<SymbolEnum> symbolEnums = new HashSet<>(64);
        // 支持以下码制
        symbolEnums.add(SymbolEnum.CODABAR);
        symbolEnums.add(SymbolEnum.CODE39);
        symbolEnums.add(SymbolEnum.CODE93);
        symbolEnums.add(SymbolEnum.CODE128);
        symbolEnums.add(SymbolEnum.PDF417);
        symbolEnums.add(SymbolEnum.QR);
        symbolEnums.add(SymbolEnum.DATAMATRIX);

        symbolEnums.add(SymbolEnum.RSS);
        symbolEnums.add(SymbolEnum.EAN8);
        symbolEnums.add(SymbolEnum.UPCE0);
        symbolEnums.add(SymbolEnum.UPCE1);
        symbolEnums.add(SymbolEnum.UPCA);
        symbolEnums.add(SymbolEnum.EAN13);
        symbolEnums.add(SymbolEnum.COMPOSITE);
        return decode(symbolEnums, imageData, imageWidth, imageHeight);
    }

    @Override
    public String decode(Set<SymbolEnum> symbolSet, byte[] imageData, int imageWidth, int imageHeight) {

        // Zero width or height passes this check; only null data or negative sizes are rejected.
        if (imageData == null || imageWidth < 0 || imageHeight < 0) {
            return null;
        }

        // The symbol set is only looked at when the decoder is rebuilt, so a call with the same
        // size but a different set keeps the symbologies already opened.
        if (imageWidth != mDecoderInfo.imageWidth || imageHeight != mDecoderInfo.imageHeight
            || mDecoderInfo.imageDecoder == null) {

            mDecoderInfo.imageWidth = imageWidth;
            mDecoderInfo.imageHeight = imageHeight;
            mDecoderInfo.imageDecoder = DecoderFactory.get(imageWidth, imageHeight);
            if (symbolSet != null) {
                // A null stored set adopts the caller's set; otherwise the two-way containsAll
                // checks for equality and the stored set is replaced only when the contents
                // differ. The caller's set is stored by reference, not copied.
                if (mDecoderInfo.symbolEnums == null) {
                    mDecoderInfo.symbolEnums = symbolSet;
                }
                if (!(mDecoderInfo.symbolEnums.containsAll(symbolSet) && symbolSet.containsAll(mDecoderInfo.symbolEnums))) {
                    mDecoderInfo.symbolEnums = symbolSet;
                }
            }
            // A null set reaches open when none was ever given; NtjDecoder then enables its
            // default list.
            mDecoderInfo.imageDecoder.open(mDecoderInfo.symbolEnums);

        }

        String data = mDecoderInfo.imageDecoder.decode(imageData, imageWidth, imageHeight);
        LogUtils.debug("解码结果 {}", data);
        if (!TextUtils.isEmpty(data)) {
            boolean resultBytes = false;
            if (mScannerCfgEntity != null && mScannerCfgEntity.getCustomBundle() != null){
                // Setting "resultBytes" true in the custom bundle returns the hex string
                // unchanged.
                resultBytes = mScannerCfgEntity.getCustomBundle().getBoolean("resultBytes", false);
            }
            LogUtils.debug("isResultBytes:{}", resultBytes);
            if (!resultBytes){
                //hex to str
                byte[] bytes = ByteUtils.hexString2ByteArray(data);
                data = new String(bytes);
            }
            return data;
        }
        return null;
    }

    @Override
    public void closeDecoder() {
        LogUtils.debug("关闭解码器");
        if (mDecoderInfo.symbolEnums != null) {
            mDecoderInfo.symbolEnums = null;
        }
        if (mDecoderInfo.imageDecoder != null) {
            mDecoderInfo.imageDecoder.close();
            mDecoderInfo.imageDecoder = null;
        }
        // With the sizes back at zero and no decoder left, the next decode always builds and opens
        // a fresh decoder.
        mDecoderInfo.imageHeight = 0;
        mDecoderInfo.imageWidth = 0;
    }
}
