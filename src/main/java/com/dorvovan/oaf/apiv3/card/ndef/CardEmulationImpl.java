/*
 * Emulates an NFC tag of Type 2 or Type 4 on the terminal's RF module, and builds the NDEF byte
 * images it serves. The getNfcData methods check their input, hand the encoding to NfcUserMessage
 * and return null on bad input. openNfc stores the image, timeout and listener in fields, stops
 * any running worker, then starts one of two runnables chosen by setDataHandleMode. Each runnable
 * configures the RF module through Ddi, powers it on and polls until the static isRunning flag
 * drops or the timeout passes, then powers off and closes. setUid changes the static UID that the
 * next worker advertises, and closeNfc stops the worker and shuts the RF module.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.xgd.nfcusermessage.AarNdefRtd;
import com.xgd.nfcusermessage.CustomNdefRecord;
import com.xgd.nfcusermessage.NfcUserMessage;
import com.xgd.nfcusermessage.NfcUserMessageRecord;
import com.xgd.nfcusermessage.TextNdefRtd;
import com.xgd.nfcusermessage.UriNdefRtd;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

public class CardEmulationImpl implements CardEmulationHandler {
    /**
     * 请求配置信息
     **/
    private static final int DDI_RF_CTL_LM_CONFIG = 0x50;
    /**
     * 获取请求命令
     **/
    private static final int DDI_RF_CTL_LM_GET_CMD = 0x51;
    /**
     * 传入响应数据
     **/
    private static final int DDI_RF_CTL_LM_SET_RESPONSE = 0x52;
    /**
     * T2T 状态
     */
    private static final int TYPE_T2T = 0x14;
    /**
     * T4T 状态
     */
    private static final int TYPE_T4T = 0x15;

    /**
     * Tag type that the next worker encodes in its configuration; set by openNfc.
     */
    private NfcTagTypeEnum currentTagType = NfcTagTypeEnum.T2T;
    /**
     * Seconds the worker keeps polling before it reports -3; openNfc only accepts positive values.
     */
    private int timeout = 0;
    /**
     * Receives driver errors and the timeout from the worker thread, not from the caller's thread.
     */
    private OnCardEmulationListener listener;
    /**
     * NDEF image served to the reader; fast mode sends its length as two big-endian bytes ahead of
     * the data.
     */
    private byte[] inData;
    /**
     * inData written twice back to back, so a 16-byte read that starts near the end of inData
     * carries on from its beginning instead of running off the array.
     */
    private byte[] inDataDouble;
    /**
     * Current worker; openNfc and closeNfc join it before replacing or clearing it.
     */
    private Thread nfcThread;
    /**
     * Static, so all instances share one stop flag. Callers clear it to end a worker's loop, and
     * the worker clears it itself on timeout or when the device fails to open.
     */
    private static volatile boolean isRunning = false;
    /**
     * Picks runnableSp when true (the default) or runnable when false, at the next openNfc.
     */
    private boolean isUseSpFlag = true;

    /**
     * 性能模式
     */
    private final Runnable runnable = new Runnable() {
        int ret, lplen;
        byte offset;
        // The request buffer is reused for the configuration, the command-fetch request and each
        // response, and wParam receives what the driver returns.
        byte lParam[] = new byte[328];
        byte wParam[] = new byte[328];
        // Single-element array through which the driver reports the length written into wParam; it
        // is set to 1 before each call.
        int wplen[] = new int[1];

        @Override
        public void run() {
            // Configuration layout, traced with offset: byte 0 is 0x01, bytes 1..10 hold NFCID1,
            // byte 11 its length, bytes 12..13 SENS_RES, byte 14 SEL_RES, bytes 15..29 the ATS
            // historical bytes and byte 30 their length, leaving offset at 31.
            offset = 0;
            T2T mT2T;
            T4T mT4T;
            lParam[offset++] = 0x01;
            LogUtils.debug("ap mode----thread:{}", Thread.currentThread());
            if (currentTagType == NfcTagTypeEnum.T2T) {
                mT2T = new T2T();
                System.arraycopy(T2T.NFCID1, 0, lParam, offset, T2T.NFCID1.length);
                // The step is a fixed 10 rather than NFCID1.length, so a 4-byte UID still puts
                // every later field at the same position.
                offset = (byte) (offset + 10);
                lParam[offset++] = (byte) T2T.NFCID1.length;
                System.arraycopy(mT2T.SENS_RES, 0, lParam, offset, mT2T.SENS_RES.length);
                offset += 2;
                lParam[offset++] = mT2T.SEL_RES;
                System.arraycopy(mT2T.ATS_HistoricalByte, 0, lParam, offset, mT2T.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT2T.ATS_HistoricalByte.length;
            } else {
                mT4T = new T4T();
                System.arraycopy(T4T.NFCID1, 0, lParam, offset, T4T.NFCID1.length);
                offset = (byte) (offset + 10);
                lParam[offset++] = (byte) T4T.NFCID1.length;
                System.arraycopy(mT4T.SENS_RES, 0, lParam, offset, mT4T.SENS_RES.length);
                offset += 2;
                lParam[offset++] = mT4T.SEL_RES;
                System.arraycopy(mT4T.ATS_HistoricalByte, 0, lParam, offset, mT4T.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT4T.ATS_HistoricalByte.length;
            }

            // 47 more bytes follow the fields, so lplen is 31 + 47 = 78; those trailing bytes are
            // sent as they stand in lParam.
            lplen = offset + 47;


            // Driver calls follow a fixed order: system init, open, configure, power on, then
            // status polling.
            Ddi.ddi_ddi_sys_init();

            ret = Ddi.ddi_rf_open();
            LogUtils.debug("ddi_rf_open ret:{}", ret);
            if (0 != ret) {
                isRunning = false;

                listener.onProcessResult(ret, "ddi_rf_open fail");
                return;
            }

            // Output starts as one zero byte; the driver updates wplen[0] with the real length.
            wplen[0] = 0x01;
            wParam[0] = 0x00;
            LogUtils.debug("lplen:{}", lplen);
            LogUtils.debug("配置信息lParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(lParam, 0, lplen)));
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_CONFIG, lplen, lParam, wplen, wParam);
            LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
            LogUtils.debug("wParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(wParam, 0, wplen[0])));
            if (0 != ret) {
                Ddi.ddi_rf_close();
                listener.onProcessResult(ret, "ddi_rf_ioctl_for_java fail ret:" + ret);
                return;
            }

            ret = Ddi.ddi_rf_poweron(0x80000000);
            LogUtils.debug("ddi_rf_poweron ret:{}", ret);
            if (0 != ret) {
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
                listener.onProcessResult(ret, "ddi_rf_poweron fail ret:" + ret);
                return;
            }

            // Only a halt command sets isLoopExit; once it is true, the inner command loop is not
            // entered again in this run and the outer loop just polls status until timeout or
            // stop.
            boolean isLoopExit = false;
            long startTime = System.currentTimeMillis();
            while (isRunning) {
                try {
                    // Elapsed time is checked on every pass: with timeout 30, the worker reports
                    // -3 once more than 30000 ms have passed since power-on.
                    if (System.currentTimeMillis() - startTime > timeout * 1000L) {
                        LogUtils.debug("timeout");
                        isRunning = false;
                        listener.onProcessResult(-3, "timeout");
                        break;
                    }
                    ret = Ddi.ddi_rf_get_status();

                    LogUtils.debug("ddi_rf_get_status ret: {}", ret);

                    // Commands are fetched and answered only while the status equals TYPE_T2T or
                    // TYPE_T4T.
                    if (TYPE_T2T == ret || TYPE_T4T == ret) {

                        while (!isLoopExit) {
                            int index = 0;
                            // The fetch request carries the buffer capacity as four big-endian
                            // bytes: 328 gives 00 00 01 48.
                            lParam[index++] = (byte) ((lParam.length >> 24) & 0xFF);
                            lParam[index++] = (byte) ((lParam.length >> 16) & 0xFF);
                            lParam[index++] = (byte) ((lParam.length >> 8) & 0xFF);
                            lParam[index++] = (byte) (lParam.length & 0xFF);
                            lplen = index;
                            wplen[0] = 0x01;
                            wParam[0] = 0x00;
                            LogUtils.debug("lParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(lParam, 0, lplen)));
                            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_GET_CMD, lplen, lParam, wplen, wParam);
                            LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
                            // -2 from the fetch means try again at once, unless the worker was
                            // stopped or timed out; any other failure leaves the command loop and
                            // goes back to status polling.
                            if (-2 == ret) {
                                if (!isRunning || System.currentTimeMillis() - startTime > timeout * 1000L) {
                                    break;
                                }
                                continue;
                            } else if (0 != ret) {
                                break;
                            }

                            LogUtils.debug("wParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(wParam, 0, wplen[0])));
                            // A 4-byte command starting with 0x30 carries a block number in its
                            // second byte and is answered with 16 bytes of the image, starting at
                            // block * 4.
                            if ((0x30 == wParam[0]) && (0x04 == wplen[0])) {

                                int start_block_no;
                                // Reads the block number unsigned, the same as wParam[1] & 0xFF:
                                // the byte 0x85 is -123, and (0x05) + 128 gives 133.
                                if (wParam[1] < 0) {
                                    start_block_no = (wParam[1] & 0x7F) + 128;
                                } else {
                                    start_block_no = wParam[1];
                                }
                                LogUtils.debug("start_block_no:{}", start_block_no);

                                // lParam now becomes the response buffer; clearing it keeps
                                // leftover bytes out of the 16 that are sent.
                                Arrays.fill(lParam, (byte) 0x00);
                                lplen = 0;
                                // If 16 bytes from block*4 fit inside inData, they are taken
                                // straight from it. With a 40-byte image, block 8 needs bytes
                                // 32..47, so the copy comes from inDataDouble, and its last 8
                                // bytes repeat the start of the image.
                                if ((start_block_no * 4 + 16) <= inData.length) {
                                    System.arraycopy(inData, start_block_no * 4, lParam, lplen, 16);
                                } else {
                                    System.arraycopy(inDataDouble, start_block_no * 4, lParam, lplen, 16);
                                }
                                lplen += 16;

                                LogUtils.debug("lParam 2: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(lParam, 0, lplen)));
                                ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_SET_RESPONSE, lplen, lParam, wplen, wParam);
                                LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
                                // A failed response is not retried; continue just fetches the next
                                // command.
                                if (0 != ret) {
                                    continue;
                                }
                            } else if ((0x50 == wParam[0]) && (0x00 == wParam[1]) && (0x04 == wplen[0])) {
                                LogUtils.debug("HLTA");
                                isLoopExit = true;
                                break;
                            } else {
                                LogUtils.debug("err: fail to identify. tips:{}", hex2String(wParam, wplen[0]));
                            }
                            // Lets a stop request end the command loop between commands, rather
                            // than waiting for the next status poll.
                            if (!isRunning) {
                                break;
                            }
                        }

                    }
                } catch (Exception e) {
                    // An exception in one pass is logged and polling continues.
                    LogUtils.error("Thread exception", e);
                }
            }

            // Reached on timeout or stop; powers down the field and closes the device this worker
            // opened.
            Ddi.ddi_rf_poweroff();
            ret = Ddi.ddi_rf_close();
            LogUtils.debug("ddi_rf_close ret:{}", ret);
        }
    };

    /**
     * 快速模式
     */
    private final Runnable runnableSp = new Runnable() {
        int ret;
        byte offset;

        @Override
        public void run() {
            // Both buffers are sized as inData plus 328, so the whole image fits after the fixed
            // header in a single configuration call.
            byte[] lParam = new byte[inData.length + 328];
            int inDataLen = inData.length;
            byte[] wParam = new byte[inData.length + 328];
            int[] wplen = new int[1];

            T2T mT2T;
            T4T mT4T;
            LogUtils.debug("sp mode----thread:{}", Thread.currentThread());
            offset = 0;
            // Same header as in runnable, again leaving offset at 31.
            lParam[offset++] = 1;
            if (currentTagType == NfcTagTypeEnum.T2T) {
                mT2T = new T2T();
                System.arraycopy(T2T.NFCID1, 0, lParam, offset, T2T.NFCID1.length);
                offset = (byte) (offset + 10);
                lParam[offset++] = (byte) T2T.NFCID1.length;
                System.arraycopy(mT2T.SENS_RES, 0, lParam, offset, mT2T.SENS_RES.length);
                offset += 2;
                lParam[offset++] = mT2T.SEL_RES;
                System.arraycopy(mT2T.ATS_HistoricalByte, 0, lParam, offset, mT2T.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT2T.ATS_HistoricalByte.length;
            } else {
                mT4T = new T4T();
                System.arraycopy(T4T.NFCID1, 0, lParam, offset, T4T.NFCID1.length);
                offset = (byte) (offset + 10);
                lParam[offset++] = (byte) T4T.NFCID1.length;
                System.arraycopy(mT4T.SENS_RES, 0, lParam, offset, mT4T.SENS_RES.length);
                offset += 2;
                lParam[offset++] = mT4T.SEL_RES;
                System.arraycopy(mT4T.ATS_HistoricalByte, 0, lParam, offset, mT4T.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT4T.ATS_HistoricalByte.length;
            }
            // lplen and offset both move past the 47 reserved bytes to 78, where the image length
            // goes next.
            int lplen = offset + 47;
            offset += 47;
            Ddi.ddi_ddi_sys_init();

            ret = Ddi.ddi_rf_open();
            LogUtils.debug("ddi_rf_open ret:{}", ret);
            if (0 != ret) {
                isRunning = false;

                listener.onProcessResult(ret, "ddi_rf_open fail");
                return;
            }

            try {
                LogUtils.debug("offset:{} inDataLen:{}", offset, inDataLen);
                // Image length as two big-endian bytes, then the image itself. For a 300-byte
                // image, bytes 78..79 are 01 2C, the image fills 80..379, and lplen ends at 380.
                lParam[offset++] = (byte) ((0xff00 & inDataLen) >> 8);
                lParam[offset++] = (byte) (0x00ff & inDataLen);
                lplen += 2;
                System.arraycopy(inData, 0, lParam, offset, inDataLen);
                offset += inDataLen;
            } catch (Exception e) {
                LogUtils.error("current thread:{} ", Thread.currentThread());
                LogUtils.error("Added inData error", e);
                return;
            }
            lplen += inDataLen;
            wplen[0] = 0x01;
            wParam[0] = 0x00;
            LogUtils.debug("lplen:{}", lplen);
            LogUtils.debug("配置信息lParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(lParam, 0, lplen)));
            // The whole image reaches the driver with the configuration, so this mode never
            // fetches or answers commands from Java.
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_CONFIG, lplen, lParam, wplen, wParam);
            LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
            if (0 != ret) {
                Ddi.ddi_rf_close();
                listener.onProcessResult(ret, "ddi_rf_ioctl_for_java fail ret:" + ret);
                return;
            }

            ret = Ddi.ddi_rf_poweron(0x80000000);
            LogUtils.debug("ddi_rf_poweron ret:{}", ret);
            if (0 != ret) {
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
                listener.onProcessResult(ret, "ddi_rf_poweron fail ret:" + ret);
                return;
            }
            long startTime = System.currentTimeMillis();
            // Only keeps the field up: it polls status and logs it until timeout, which sends -3
            // to the listener, or a stop.
            while (isRunning) {
                try {
                    if (System.currentTimeMillis() - startTime > timeout * 1000L) {
                        LogUtils.debug("timeout");
                        isRunning = false;
                        listener.onProcessResult(-3, "timeout");
                        break;
                    }
                    ret = Ddi.ddi_rf_get_status();

                    LogUtils.debug("ddi_rf_get_status ret: {}", ret);

                } catch (Exception e) {
                    LogUtils.error("Thread exception", e);
                }

            }

            Ddi.ddi_rf_poweroff();
            ret = Ddi.ddi_rf_close();
            LogUtils.debug("ddi_rf_close ret:{}", ret);
        }
    };


    /**
     * 将字节数组的前len个字节转为以空格分隔的十六进制字符串
     */
    protected String hex2String(byte[] hex, int len) {
        // Each byte gives two upper-case hex digits plus a space, trailing space included: {0x0A,
        // (byte) 0xFF} with len 2 gives "0A FF ". len must not exceed hex.length.
        String result = "";
        for (int i = 0; i < len; i++) {
            String tmp = String.format("%02X ", hex[i]);
            result = result.concat(tmp);
        }
        return result;
    }

    private CardEmulationImpl() {
    }

    /**
     * The context is accepted but not kept; all state comes from fields set by later calls.
     */
    public CardEmulationImpl(Context context) {
    }


    @Override
    public byte[] getNfcDataWithAmt(NfcTagTypeEnum tagType, String amt, String languageCodeAmt, String activityFullName, String activityData, String packageName) {
        LogUtils.debug("getNfcDataWithAmt tagType:{} amt:{} languageCodeAmt", tagType, amt, languageCodeAmt);
        LogUtils.debug("activityFullName:{} activityData:{} packageName:{}", activityFullName, activityData, packageName);
        if (null == tagType || TextUtils.isEmpty(amt) || TextUtils.isEmpty(activityFullName) || TextUtils.isEmpty(packageName)) {
            LogUtils.error("amt/activityFullName/packageName is null");

            return null;
        }
        NfcUserMessage nfcUserMessage = new NfcUserMessage();

        return nfcUserMessage.getAppWithAmtData(tagType.getValue(), amt, languageCodeAmt, activityFullName, activityData, packageName);
    }

    @Override
    public byte[] getNfcDataWithText(NfcTagTypeEnum tagType, String languageCode, String text) {
        LogUtils.debug("getNfcDataWithText tagType:{} languageCode:{} text:{}", tagType, languageCode, text);
        if (null == tagType || TextUtils.isEmpty(languageCode) || TextUtils.isEmpty(text)) {
            LogUtils.error("languageCode/text is null");

            return null;
        }
        NfcUserMessage nfcUserMessage = new NfcUserMessage();

        return nfcUserMessage.getNfcTextData(tagType.getValue(), 0, languageCode, text);
    }

    @Override
    public byte[] getNfcDataWithUri(NfcTagTypeEnum tagType, int uriProtocols, String uri) {
        LogUtils.debug("getNfcDataWithUri tagType:{} uriProtocols:{} uri:{}", tagType, uriProtocols, uri);
        // uriProtocols is accepted from 0 to 0x24 inclusive; anything outside that range, a null
        // type or an empty uri gives null.
        if (null == tagType || uriProtocols < 0 || uriProtocols > 0x24 || TextUtils.isEmpty(uri)) {
            LogUtils.error("uriProtocols/uri is null");

            return null;
        }
        NfcUserMessage nfcUserMessage = new NfcUserMessage();

        return nfcUserMessage.getNfcUriData(tagType.getValue(), uriProtocols, uri);
    }

    @Override
    public byte[] getNfcDataWithUserMessage(NfcTagTypeEnum tagType, NdefUserMessageRecord ndefUserMessageRecord) {
        LogUtils.debug("getNfcDataWithUserMessage tagType:{} nfcUserMessageRecord:{}", tagType, ndefUserMessageRecord);
        if (null == tagType ||
                null == ndefUserMessageRecord) {
            LogUtils.error("tagType/nfcUserMessageRecord is null");

            return null;
        }
        try {
            NfcUserMessageRecord nfcRecord = new NfcUserMessageRecord();
            if (null != ndefUserMessageRecord.getTextArray() && ndefUserMessageRecord.getTextArray().length > 0) {
                int len = ndefUserMessageRecord.getTextArray().length;
                LogUtils.debug("textArray isn't null, len:{}", len);
                nfcRecord.textArray = new TextNdefRtd[len];
                for (int i = 0; i < len; i++) {
                    NdefTextRtd rtd = ndefUserMessageRecord.getTextArray()[i];
                    TextNdefRtd textNdefRtd = new TextNdefRtd();
                    textNdefRtd.encode = rtd.getEncode();
                    textNdefRtd.text = rtd.getText();
                    textNdefRtd.languageCode = rtd.getLanguageCode();
                    nfcRecord.textArray[i] = textNdefRtd;
                }
            }
            if (null != ndefUserMessageRecord.getUriArray() && ndefUserMessageRecord.getUriArray().length > 0) {
                int len = ndefUserMessageRecord.getUriArray().length;
                LogUtils.debug("uriArray isn't null, len:{}", len);
                nfcRecord.uriArray = new UriNdefRtd[len];
                for (int i = 0; i < len; i++) {
                    NdefUriRtd rtd = ndefUserMessageRecord.getUriArray()[i];
                    UriNdefRtd uriNdefRtd = new UriNdefRtd();
                    uriNdefRtd.uiProtocol = rtd.getUiProtocol();
                    uriNdefRtd.uri = rtd.getUri();
                    nfcRecord.uriArray[i] = uriNdefRtd;
                }
            }

            if (null != ndefUserMessageRecord.getAarArray() && ndefUserMessageRecord.getAarArray().length > 0) {
                int len = ndefUserMessageRecord.getAarArray().length;
                LogUtils.debug("AarArray isn't null, len:{}", len);
                nfcRecord.AarArray = new AarNdefRtd[len];
                for (int i = 0; i < len; i++) {
                    NdefAarRtd rtd = ndefUserMessageRecord.getAarArray()[i];
                    AarNdefRtd aarNdefRtd = new AarNdefRtd();
                    aarNdefRtd.packageName = rtd.getPackageName();
                    nfcRecord.AarArray[i] = aarNdefRtd;
                }
            }
            if (null != ndefUserMessageRecord.getCustomArray() && ndefUserMessageRecord.getCustomArray().length > 0) {
                int len = ndefUserMessageRecord.getCustomArray().length;
                LogUtils.debug("customArray isn't null, len:{}", len);
                nfcRecord.customArray = new CustomNdefRecord[len];
                for (int i = 0; i < len; i++) {
                    NdefCustomRecord rtd = ndefUserMessageRecord.getCustomArray()[i];
                    CustomNdefRecord customNdefRecord = new CustomNdefRecord();
                    customNdefRecord.id = rtd.getId();
                    customNdefRecord.type = rtd.getType();
                    customNdefRecord.tnf = rtd.getTnf();
                    customNdefRecord.payLoad = rtd.getPayLoad();
                    nfcRecord.customArray[i] = customNdefRecord;
                }
            }
            NfcUserMessage nfcUserMessage = new NfcUserMessage();
            return nfcUserMessage.getNfcUserMessage(tagType.getValue(), nfcRecord);
        } catch (Exception e) {
            LogUtils.error("getNfcDataWithUserMessage error:{}", e);
            return null;
        }
    }


    @Override
    public int openNfc(NfcTagTypeEnum tagType, byte[] nfcData, int timeout, OnCardEmulationListener listener) {
        LogUtils.debug("openNdef type:{} timeout:{}", tagType, timeout);
        if (null == listener || null == tagType || null == nfcData || timeout <= 0) {
            LogUtils.error("Parameters invalid");

            return -2;
        }

        this.listener = listener;
        this.inData = nfcData;
        this.timeout = timeout;
        this.currentTagType = tagType;
        // Doubled copy for wrapping block reads: a 40-byte image gives an 80-byte array that holds
        // it twice.
        this.inDataDouble = new byte[inData.length * 2];
        System.arraycopy(inData, 0, inDataDouble, 0, inData.length);
        System.arraycopy(inData, 0, inDataDouble, inData.length, inData.length);

        // An existing worker is stopped first: clearing isRunning ends its loop, and join waits
        // until it has powered down and closed the device before a new worker opens it.
        if (null != nfcThread) {
            isRunning = false;

            try {
                LogUtils.debug("nfcThread is exist, close ----");
                nfcThread.interrupt();
                nfcThread.join();
                LogUtils.debug("join ----isInterrupted:{}", nfcThread.isInterrupted());
            } catch (Exception e) {
                LogUtils.error("openNfc error:{}", e.getMessage());
            }
            nfcThread = null;
        }

        // Set only after the old worker has ended, because that worker reads the same static flag.
        isRunning = true;
        // The mode is read here, so setDataHandleMode takes effect from the next call.
        if (isUseSpFlag) {
            nfcThread = new Thread(runnableSp);
            nfcThread.setName("NfcSpThread");
            nfcThread.start();
        } else {
            nfcThread = new Thread(runnable);
            nfcThread.setName("NfcApThread");
            nfcThread.start();
        }


        return 0;
    }

    @Override
    public void closeNfc() {
        LogUtils.debug("closeNfc");
        try {
            isRunning = false;

            if (null != nfcThread) {
                try {
                    nfcThread.interrupt();
                    nfcThread.join();
                } catch (Exception e) {
                    LogUtils.error("closeNfc error:{}", e.getMessage());
                }
                nfcThread = null;
            }

            Ddi.ddi_rf_poweroff();
            int ret = Ddi.ddi_rf_close();
            LogUtils.debug("closeNfc ddi_rf_close ret:{}", ret);

        } catch (Exception | Error e) {
            LogUtils.error("closeNfc error:{}", e.getMessage());
        }
    }

    @Override
    public int setUid(NfcTagTypeEnum tagType, byte[] uid) {
        LogUtils.debug("setUid type:{} uid:{}", tagType, ByteUtils.byteArray2HexString(uid));

        if (null == tagType || null == uid || uid.length != 4) {
            LogUtils.error("Parameters invalid");

            return -2;
        }
        if (tagType == NfcTagTypeEnum.T2T) {
            T2T.NFCID1 = uid;
        } else {
            T4T.NFCID1 = uid;
        }

        return 0;
    }

    /**
     * @param isUseFastMode true:快速模式(默认) false：性能模式
     */
    public void setDataHandleMode(boolean isUseFastMode) {
        this.isUseSpFlag = isUseFastMode;
    }
}
