/*
 * Connects an application's card-transaction API to the EmvL2 kernel and the Ddi card-slot driver.
 * emvProcess, the card-log and balance reads, and the online second half are posted to one
 * background HandlerThread, so they run one at a time in posting order. Kernel callbacks come in
 * through mEmvL2ProcessListener, are packed into a Bean and handed by emvListenerDeal to the
 * caller's OnEmvProcessListener. The caller answers through the onSet*Response methods. Kernel
 * return codes pass through emvResultMapper before the caller sees them. Each PROCESS_FINISH that
 * reaches a listener powers the card off. The public AID and CAPK list methods are synchronized on
 * this instance, and they convert entities to TLV hex for the kernel and back.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.FileUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.EmvTransData;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReader;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.TrackUtils;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.obmelio.ddiinterface.Ddi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

class EmvHandlerImpl implements EmvHandler {
    private final String TAG="EmvService";
    private static final String EMV_FOLDER = "";
    /**
     * Handler on the EmvThread looper. Everything posted here runs one task at a time on that
     * thread, so emvProcess, the log and balance reads and onSetOnlineProcResponse never overlap
     * one another.
     */
    private final Handler mHandler;
    /**
     * Kernel singleton shared by every method, whether it is called on the handler thread or on
     * the caller's thread.
     */
    private EmvL2 mEmvL2 = EmvL2.getInstance();

    /**
     * Listener for the run in progress. Each posted run replaces it at its start, and
     * emvProcessForceCancel sets it to null; after that, emvListenerDeal drops every event.
     */
    private OnEmvProcessListener mEmvProcessListener;

    /**
     * True for FROM_PICC runs. It picks the RF or ICC1 slot in powerOn, powerOff and
     * getEmvCardDataInfo, and limits the free-PIN check to contactless runs.
     */
    private boolean mIsRf;
    /**
     * Set from the caller's thread by either cancel method and cleared at the start of each posted
     * run. While it is set, each kernel callback answers the kernel at once, and emvListenerDeal
     * turns any pending event into onFinish(-8020).
     */
    private boolean mIsCancel;
    /**
     * Copied from isSupportEC for each emvProcess run. It makes emvResultMapper report -8006
     * instead of -8007 for the 201, 211 and 301 group.
     */
    private boolean mIsEc;

    /**
     * Inputs to the free-PIN check. emvProcess resets them to false and twelve zeros at the start
     * of every run, then innerEmvTransDataMapper overwrites them from the transaction entity.
     */
    private boolean mIsSupportUnionPayConactlessQps=false;
    private String mUnionPayConactlessQpsLimit="000000000000";
    /**
     * Amount as a twelve-character, left-zero-padded string. It is set by innerEmvTransDataMapper
     * or onSetRequestAmountResponse and compared as text against the QPS limit. Both sides have
     * the same width, so the text order matches the numeric order.
     */
    private String mTransAmount;

    private P2PEConfiguration securityConfiguration=null;

    private Context mContext;

    /**
     * Only assigned here. When it is true, getEmvCardDataInfo leaves out the service code and
     * expiry date.
     */
    private boolean isP2PE=false;

    /**
     * Both are set by initReader. powerOff uses mExternalReader only when the type is OUTER, and
     * only initReader can make it OUTER, so the reader is never used before it exists.
     */
    private ReaderTypeEnum mReaderTypeEnum;
    private ExternalReader mExternalReader;

    /**
     * One value per OnEmvProcessListener callback. emvListenerDeal switches on it to choose the
     * callback and the Bean fields it reads.
     */
    enum LocalEvent {
        REQUEST_AMOUNT,
        SELECT_APP,
        CONFIRM_EC_SWITCH,
        CONFIRM_CARD_NO,
        REQUEST_INPUT_PIN,
        CONFIRM_CERT,
        REQUEST_ONLINE,
        READ_CARD_AGAIN,
        AFTER_FINAL_SELECTED_APP,
        PROCESS_FINISH,
        PROMPT,
        REMOVE_CARD,
    }

    /**
     * Single-use carrier for one event. Only the fields that belong to its LocalEvent are filled;
     * the rest keep Java defaults and are ignored by emvListenerDeal.
     */
    private class Bean {
        private LocalEvent event;

        private List<String> appNameList;
        private List<CandidateAppInfoEntity> appInfoList;
        private boolean isFirstSelect;

        private CardInfoEntity cardInfo;

        private boolean isOnlinePin;
        private int leftTimes;

        private String certName;
        private String certInfo;

        private byte readCardAgainMode;

        /**
         * retCode and entity are read only for PROCESS_FINISH, and prompt only for PROMPT.
         */
        private int retCode;
        private EmvProcessResultEntity entity;
        private int prompt;

    }

    /**
     * Starts the EmvThread at priority -10 and queues kernel init as its first task. Init
     * therefore runs before anything the other constructor or later calls post.
     */
    private EmvHandlerImpl()
    {
        HandlerThread thread = new HandlerThread("EmvThread", -10);
        thread.start();
        mHandler = new Handler(thread.getLooper());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEmvL2.init();
            }
        });
    }

    /**
     * Rejects an empty appId on the caller's thread. It then queues the parameter-store binding
     * behind init and blocks until both tasks have run, so callers get a handler whose store is
     * already bound.
     */
    EmvHandlerImpl(final Context context, final String appId) {
        this();

        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId can not be empty");
        }

        mContext = context;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    String dbPath = context.getFilesDir().getAbsolutePath() + File.separator +
                            EMV_FOLDER + File.separator + "common" + File.separator ;
                    mEmvL2.setAppId(dbPath);
                    LogUtils.debug("emv param path {}",dbPath);
                } else {
                    // An appId containing a path separator is taken as the full store directory
                    // and passed to the kernel unchanged.
                    if (appId.contains(File.separator)){
                        mEmvL2.setAppId(appId);
                        LogUtils.debug("emv param path {}",appId);
                    }else {
                        // A plain id gets its own folder under the app's private files directory.
                        // If a folder with the same name exists under external storage, it is
                        // moved there first and then bound.
                        String dbPath = context.getFilesDir().getAbsolutePath() + File.separator +
                                EMV_FOLDER + File.separator + appId + File.separator ;
                        String oldPath = Environment.getExternalStorageDirectory().getPath() + File.separator +
                                EMV_FOLDER + File.separator + appId + File.separator ;

                        if (FileUtils.isFileExists(oldPath)) {
                            FileUtils.moveDir(oldPath,dbPath);
                        }

                        mEmvL2.setAppId(dbPath);
                        LogUtils.debug("emv param path {}",dbPath);
                    }
                }
            }
        });
        // the parameter store is bound before the handler is handed out
        final CountDownLatch bound = new CountDownLatch(1);
        // The handler is a single FIFO thread, so this countDown runs only after init and setAppId
        // have finished, and await returns with the store bound. An interrupt ends the wait early
        // and restores the thread's interrupt flag.
        mHandler.post(bound::countDown);
        try {
            bound.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Delivers one Bean to the listener. A null listener drops the event silently. When mIsCancel
     * is set, any event, whatever its type, becomes a user-tag reset, onFinish(-8020) and a
     * power-off instead of its own callback.
     */
    private void emvListenerDeal(final Bean bean, final OnEmvProcessListener listener) {
        if (listener == null) {
            return;
        }

        if (mIsCancel) {
            mEmvL2.initUserSetTag();
            // -8020 is also the API code emvResultMapper returns for kernel codes -311 and -210.
            listener.onFinish(-8020, null);
            powerOff();
            return;
        }

        switch (bean.event) {
            case REQUEST_AMOUNT:
                listener.onRequestAmount();
                break;
            case SELECT_APP:
                listener.onSelApp(bean.appNameList, bean.appInfoList, bean.isFirstSelect);
                break;
            case AFTER_FINAL_SELECTED_APP:
                listener.onAfterFinalSelectedApp();
                break;
            case CONFIRM_EC_SWITCH:
                listener.onConfirmEcSwitch();
                break;
            case CONFIRM_CARD_NO:
                listener.onConfirmCardNo(bean.cardInfo);
                break;
            case REQUEST_INPUT_PIN:
                listener.onCardHolderInputPin(bean.isOnlinePin, bean.leftTimes);
                break;
            case CONFIRM_CERT:
                listener.onCertVerify(bean.certName, bean.certInfo);
                break;
            case REQUEST_ONLINE:
                listener.onOnlineProc();
                break;
            // The card is powered off before the listener is asked to present it again.
            // onSetReadCardAgainResponse powers it back on before replying to the kernel.
            case READ_CARD_AGAIN:
                powerOff();
                listener.onReadCardAgain();
                break;
            case REMOVE_CARD:
                listener.onRemoveCard();
                break;
            // User-set tags are reset before onFinish, and the card is powered off only after
            // onFinish returns, so the card stays powered while the listener handles the finish.
            case PROCESS_FINISH:
                mEmvL2.initUserSetTag();
                listener.onFinish(bean.retCode, bean.entity);
                powerOff();
                break;
            case PROMPT:
                // Prompt codes 0 to 3 map to the four PromptEnum values in order. Any other code
                // reaches onPrompt as null.
                PromptEnum promptEnum = null;
                switch (bean.prompt) {
                    case 0:
                        promptEnum = PromptEnum.APP_SELECTION_IS_NOT_ACCEPTED;
                        break;
                    case 1:
                        promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT;
                        break;
                    case 2:
                        promptEnum = PromptEnum.OFFLINE_PIN_CORRECT;
                        break;
                    case 3:
                        promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT_TRY_AGAIN;
                        break;
                }

                listener.onPrompt(promptEnum);
                break;
        }
    }

    /**
     * Returns null when the kernel holds no tag 57 value. Otherwise it returns that value as
     * upper-case hex, which onConfirmCardNo passes to TrackUtils for the service code and expiry
     * date.
     */
    private String getTk2() {
        byte[] value = getTlv(new byte[]{0x57}, EmvDataSourceEnum.FROM_KERNEL);
        String tk2 = null;
        if (value != null) {
            tk2 = ByteUtils.byteArray2HexString(value).toUpperCase();
            if (tk2.endsWith("")) {
                tk2 = tk2.substring(0, tk2.length() - 1);
            }
        }

        return tk2;
    }

    private String getCardSn() {
        byte[] value = getTlv(new byte[]{}, EmvDataSourceEnum.FROM_KERNEL);

        return value == null ? null : ByteUtils.byteArray2HexString(value).toUpperCase();
    }


    /**
     * Callbacks handed to the kernel through emvProcessFlow1. Each one first checks mIsCancel and,
     * if it is set, answers the kernel directly with a refusing or empty response instead of
     * asking the application. Otherwise it wraps the data in a Bean for emvListenerDeal, and the
     * application answers later through the matching onSet*Response method.
     */
    private EmvL2.OnEmvL2Listener mEmvL2ProcessListener = new EmvL2.OnEmvL2Listener() {
        @Override
        public void onRequestAmount() {
            LogUtils.info("call onRequestAmount");

            if (mIsCancel) {
                // A null amount is the cancel answer to the kernel's amount request.
                mEmvL2.onSetRequestAmountResponse(null);
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.REQUEST_AMOUNT;
            emvListenerDeal(bean, mEmvProcessListener);
        }

        @Override
        public void onSelApp(AppInfo appInfo) {
            LogUtils.info("");

            if (mIsCancel) {
                // -1 as the selection index is the cancel answer to the kernel.
                mEmvL2.onSetSelAppResponse(-1);
                return;
            }

            // Copies each kernel CandidateAppInfo into a CandidateAppInfoEntity so that kernel
            // types do not reach the listener. The name list is passed on as the kernel gave it.
            List<CandidateAppInfoEntity> appInfoList = new ArrayList<CandidateAppInfoEntity>();
            for (CandidateAppInfo candidateAppInfo : appInfo.getAppInfoList()) {
                CandidateAppInfoEntity candidateAppInfoEntity = new CandidateAppInfoEntity();
                candidateAppInfoEntity.aid = candidateAppInfo.getAid();
                candidateAppInfoEntity.icti = candidateAppInfo.getIcti();
                candidateAppInfoEntity.langPrefer = candidateAppInfo.getLangPrefer();
                candidateAppInfoEntity.priority = candidateAppInfo.getPriority();
                candidateAppInfoEntity.preferName = candidateAppInfo.getPreferName();

                appInfoList.add(candidateAppInfoEntity);
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.SELECT_APP;
            bean.appNameList = appInfo.getAppNameList();
            bean.appInfoList = appInfoList;
            bean.isFirstSelect = appInfo.isFirstSelect();
            emvListenerDeal(bean, mEmvProcessListener);
        }

        @Override
        public void onAfterFinalSelectedApp() {
            LogUtils.info("call onAfterFinalSelectedApp");
            if (mIsCancel) {
                mEmvL2.onSetAfterFinalSelectedAppResponse(false);
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.AFTER_FINAL_SELECTED_APP;
            emvListenerDeal(bean, mEmvProcessListener);
        }

        @Override
        public void onConfirmEcSwitch() {
            LogUtils.info("call onConfirmEcSwitch");

            if (mIsCancel) {
                mEmvL2.onSetConfirmEcSwitchResponse(false);
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.CONFIRM_EC_SWITCH;
            emvListenerDeal(bean, mEmvProcessListener);
        }

        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo cardInfo) {
            LogUtils.info("call onConfirmCardNo");

            if (mIsCancel) {
                mEmvL2.onSetConfirmCardNoResponse(false);
                return;
            }

            // Fills the card entity field by field through reflection. Track-2 data is read once
            // and the service code and expiry date are derived from it. A missing or inaccessible
            // field lands in the catch: the stack trace is printed and no CONFIRM_CARD_NO event
            // reaches the listener for this card.
            try {
                CardInfoEntity cardInfoEntity = new CardInfoEntity();

                Class<?> clazz = CardInfoEntity.class;
                Field field = null;

                field = clazz.getDeclaredField("cardNo");
                field.setAccessible(true);
                field.set(cardInfoEntity, cardInfo.getCardNo());
                field.setAccessible(false);

                String tk2 = getTk2();
                field = clazz.getDeclaredField("");
                field.setAccessible(true);
                field.set(cardInfoEntity, tk2);
                field.setAccessible(false);

                field = clazz.getDeclaredField("");
                field.setAccessible(true);
                field.set(cardInfoEntity, getCardSn());
                field.setAccessible(false);

                field = clazz.getDeclaredField("serviceCode");
                field.setAccessible(true);
                field.set(cardInfoEntity, TrackUtils.getServiceCode(tk2));
                field.setAccessible(false);

                field = clazz.getDeclaredField("expiredDate");
                field.setAccessible(true);
                field.set(cardInfoEntity, TrackUtils.getExpiredDate(tk2));
                field.setAccessible(false);

                field = clazz.getDeclaredField("");
                field.setAccessible(true);
                field.set(cardInfoEntity, true);
                field.setAccessible(false);


                Bean bean = new Bean();
                bean.event = LocalEvent.CONFIRM_CARD_NO;
                bean.cardInfo = cardInfoEntity;
                emvListenerDeal(bean, mEmvProcessListener);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCardHolderInputPin(InputPwdInfo inputPwdInfo) {
            LogUtils.info("call onCardHolderInputPin");

            if (mIsCancel) {
                mEmvL2.onSetPinInputResponse(false, false);
                return;
            }

            // When the free-PIN check holds, the kernel gets (true, true) straight away and the
            // listener never sees this PIN request.
            if(judgeUnionPayContactlessQpsFreePwd()){
                mEmvL2.onSetPinInputResponse(true,true);
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.REQUEST_INPUT_PIN;
            // An ICC encryption way of 0 is reported as an online PIN, and any other value as
            // offline. leftTimes carries the kernel's remaining PIN try count.
            bean.isOnlinePin = inputPwdInfo.getIccEncryptWay() == 0;
            bean.leftTimes = inputPwdInfo.getPinTryCount();
            emvListenerDeal(bean, mEmvProcessListener);
        }

        @Override
        public void onCertVerify(CerInfo cerInfo) {
            LogUtils.info("call onCertVerify");

            if (mIsCancel) {
                mEmvL2.onSetCertVerifyResponse(false);
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.CONFIRM_CERT;
            bean.certName = cerInfo.getCerName();
            // certInfo carries the certificate number returned by getCerNo.
            bean.certInfo = cerInfo.getCerNo();
            emvListenerDeal(bean, mEmvProcessListener);
        }

        @Override
        public void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo) {
            LogUtils.info("call onReadCardAgain");

            if (mIsCancel) {
                mEmvL2.onSetReadCardAgainResponse(false);
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.READ_CARD_AGAIN;
            bean.readCardAgainMode = readCardAgainInfo.getMode();
            emvListenerDeal(bean, mEmvProcessListener);
        }

        @Override
        public void onRemoveCard() {
            LogUtils.info("call onRemoveCard");

            if (mIsCancel) {
                mEmvL2.onSetRemoveCardResponse();
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.REMOVE_CARD;
            emvListenerDeal(bean, mEmvProcessListener);
        }

        @Override
        public void onPrompt(int prompt) {
            LogUtils.info("call onPrompt");

            if (mIsCancel) {
                mEmvL2.onSetPromptResponse(false);
                return;
            }
            Bean bean = new Bean();
            bean.event = LocalEvent.PROMPT;
            bean.prompt = prompt;
            emvListenerDeal(bean, mEmvProcessListener);
        }
    };

    /**
     * Powers the current slot on only when PowerOnStatusKeeper says it is off, and records a
     * success there. An already powered slot leaves ret at 0, so the method returns true without
     * touching hardware. Contactless uses ddi_rf_activate; contact uses ddi_iccpsam_poweron on
     * slot 0 with a 64-byte ATR buffer.
     */
    private boolean powerOn() {
        int ret = 0;
        if (mIsRf) {
            if(!PowerOnStatusKeeper.getInstance().isPowerOn(CardSlotTypeEnum.RF)) {
                LogUtils.debug("卡片未激活，自动激活");
                ret = Ddi.ddi_rf_activate();
                LogUtils.debug("", (ret == 0 ? "" : ""));
                LogUtils.debug("ddi_rf_activate{}", ret);
                if (ret == 0) {
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true);
                }
            }else{
                LogUtils.debug("");
            }
        } else {

            if(!PowerOnStatusKeeper.getInstance().isPowerOn(CardSlotTypeEnum.ICC1)) {
                LogUtils.debug("卡片未上电，自动上电");
                byte[] atr = new byte[64];
                ret = Ddi.ddi_iccpsam_poweron(0, atr);
                LogUtils.debug("", (ret == 0 ? "" : ""));
                LogUtils.debug("", ret);
                LogUtils.debug("", ByteUtils.byteArray2HexString(atr));
                if (ret == 0) {
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.ICC1, true);
                }
            }
        }

        return ret == 0;
    }

    /**
     * Powers down the slot chosen by mIsRf and clears its keeper flag whatever the driver calls
     * return. Contactless goes through the external reader when initReader chose OUTER; otherwise
     * the built-in RF field is removed, powered off and closed. Contact powers off and closes slot
     * 0.
     */
    private void powerOff() {
        if (mIsRf) {
            LogUtils.debug("");
            if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                mExternalReader.powerOff();
            } else {
                Ddi.ddi_rf_remove();
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }
            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF,false);
        } else {
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);

            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.ICC1,false);
        }
    }

    /**
     * Checks arguments on the caller's thread and returns 0 at once; the outcome arrives only
     * through listener callbacks. A null listener or transaction returns -2 and nothing is queued.
     */
    public int emvProcess(final EmvTransDataEntity transData, final OnEmvProcessListener listener) {
        LogUtils.info("call emvProcess");
        if (listener == null || transData == null) {
            return -2;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Per-run state is reset before the mapper runs. innerEmvTransDataMapper writes
                // the QPS flag, limit and mTransAmount, and needs the defaults in place when the
                // entity leaves them empty.
                mEmvProcessListener = listener;

                mIsCancel = false;
                mIsSupportUnionPayConactlessQps=false;
                mUnionPayConactlessQpsLimit="000000000000";

                mIsRf = transData.getChannelType() == EmvChannelTypeEnum.FROM_PICC;
                mIsEc = transData.isSupportEC();
                boolean isQ = transData.getProcType() == EmvTransFlowEnum.QPASS;

                securityConfiguration=transData.getSecurityConfiguration();

                // The cash and cashback restriction tags are written to the kernel before the flow
                // starts, so they apply to this run.
                setPaywavePassProcessRestrict(transData);

                // If power-on fails, the run ends with -8014 before the kernel flow starts.
                // emvResultMapper uses the same code for kernel -314 and -213.
                if (!powerOn()) {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = -8014;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                    return;
                }

                // Contact runs get a 120000 ms driver timeout while flow1 runs. The timeout is set
                // to 30000 ms afterwards, whatever flow1 returned.
                if (EmvChannelTypeEnum.FROM_ICC.equals(transData.getChannelType())){
                    Ddi.ddi_sys_set_timeout(120000);
                }

                int iRet = mEmvL2.emvProcessFlow1(innerEmvTransDataMapper(transData), mEmvL2ProcessListener);

                if (EmvChannelTypeEnum.FROM_ICC.equals(transData.getChannelType())){
                    Ddi.ddi_sys_set_timeout(30*1000);
                }

                // isQ is true only for QPASS, which changes how emvResultMapper treats the 201 and
                // 203 code groups.
                iRet = emvResultMapper(iRet, mIsEc, isQ);

                Bean bean;
                // -8019 means the kernel wants an online decision. The listener gets onOnlineProc,
                // and the run stays open with the card powered until onSetOnlineProcResponse runs
                // flow2. Any other code finishes the run here.
                if (iRet == -8019) {
                    bean = new Bean();
                    bean.event = LocalEvent.REQUEST_ONLINE;
                    emvListenerDeal(bean, mEmvProcessListener);
                } else {
                    bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = iRet;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }
        });

        return 0;
    }

    /**
     * Runs on the caller's thread. The flag makes later callbacks refuse and turns the next
     * dispatched event into onFinish(-8020), while cancelTransaction tells the kernel directly.
     */
    public void emvProcessCancel() {
        LogUtils.info("call emvProcessCancel");
        mIsCancel = true;
        mEmvL2.cancelTransaction();
    }

    @Override
    public void emvProcessForceCancel() {
        LogUtils.info("call emvProcessCancel");
        mIsCancel = true;
        mEmvProcessListener = null;
        mEmvL2.cancelTransaction();

    }

    /**
     * Passes the whole TLV array and its length to the kernel. Only null is rejected with -2; the
     * kernel's result is not read, so 0 comes back for any non-null input.
     */
    public int initTermConfig(byte[] cfgTlv) {
        LogUtils.info("call initTermConfig");
        if (cfgTlv == null) {
            return -2;
        }
        mEmvL2.setTerminalAttribute(cfgTlv, cfgTlv.length);
        return 0;
    }

    /**
     * Accepts raw TLV bytes, AidEntity objects or hex strings, mixed in one list. Entries are
     * stored one at a time. An unsupported type returns -2 and a kernel result other than 1
     * returns -1, and either way the entries before it stay stored. Example: a list of validBytes
     * followed by an Integer stores the first entry and returns -2.
     */
    public synchronized <T> int setAidParaList(List<T> aidParaTlvList) {
        LogUtils.info("call setAidParaList");
        if (aidParaTlvList == null || aidParaTlvList.size() == 0) {
            return -2;
        }
        byte[] tlv;
        for (T aid : aidParaTlvList) {
            if (aid instanceof byte[]) {
                tlv = (byte[]) aid;
            } else if (aid instanceof AidEntity) {
                tlv = ByteUtils.hexString2ByteArray(aidEntityToTlv((AidEntity) aid));
            } else if (aid instanceof String) {
                tlv = ByteUtils.hexString2ByteArray((String) aid);
            } else {
                return -2;
            }
            if (mEmvL2.setAid(tlv, tlv.length) != 1) {

                return -1;
            }
        }
        return 0;
    }

    /**
     * Builds one AID record as concatenated TLV hex in a fixed field order. Single-byte fields are
     * cast from int, so values above 255 keep only their low eight bits. Limits are written as
     * eight hex digits: a floor limit of 5000 becomes hex 1388, padded to 00001388, which is the
     * four bytes 00 00 13 88. The result is upper-cased.
     */
    private String aidEntityToTlv(AidEntity aid) {
        byte[] value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aid.getAid()));
        String aidTemp = ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", new byte[]{(byte) (aid.getAsi())});
        aidTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aid.getAppVerNum()));
        aidTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aid.getTacDefault()));
        aidTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aid.getTacOnline()));
        aidTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aid.getTacDenial()));
        aidTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(leftPad(Integer.toHexString((int) aid.getFloorLimit()), 8, '0')));
        aidTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(leftPad(Integer.toHexString((int) aid.getThreshold()), 8, '0')));
        aidTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", new byte[]{(byte) (aid.getMaxTargetPercent())});
        aidTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", new byte[]{(byte) (aid.getTargetPercent())});
        aidTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aid.getDDOL()));
        aidTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", new byte[]{(byte) (aid.getOnlinePinCap())});
        aidTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aid.getTransLimit())));
        aidTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aid.getContactlessCvmLimit())));
        aidTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aid.getContactlessTransLimit())));
        aidTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aid.getContactlessFloorLimit())));
        aidTemp += ByteUtils.byteArray2HexString(value);

        return aidTemp.toUpperCase();
    }

    /**
     * Pads on the left up to size and never truncates. leftPad("123", 6, '0') gives "000123", and
     * a seven-character input with size 6 comes back unchanged. Null is treated as empty, so
     * leftPad(null, 12, '0') gives twelve zeros.
     */
    private String leftPad(String str, int size, char c) {
        if (str != null && str.length() >= size) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str == null ? "" : str);
        while (sb.length() < size) {
            sb.insert(0, c);
        }
        return sb.toString();
    }

    /**
     * Converts each entry into a kernel DynamicReaderLimit and hands the whole array over in one
     * setDrl call with mode 1. Byte arrays are copied only up to the destination size, while
     * appProgIDlen records the caller's full length cast to byte.
     */
    public int setDynamicReaderLimitList(List<DynamicReaderLimitEntity> drlEntityList) {
        if (drlEntityList == null || drlEntityList.size() == 0) {
            return -2;
        }

        DynamicReaderLimit[] arrayItems = new DynamicReaderLimit[drlEntityList.size()];

        for (int i = 0; i < arrayItems.length; i++) {
            DynamicReaderLimitEntity drl = drlEntityList.get(i);

            arrayItems[i] = new DynamicReaderLimit();
            arrayItems[i].appProgIDlen = (byte) drl.getAppProgID().length;
            System.arraycopy(drl.getAppProgID(), 0, arrayItems[i].appProgID, 0, Math.min(drl.getAppProgID().length, arrayItems[i].appProgID.length));
            // Bits 7 down to 2 of the first RCP byte carry the six check flags, and bits 1 and 0
            // are always set. Example: with only the status check and the CVM limit check on, the
            // byte is 0x80 | 0x08 | 0x03 = 0x8B.
            arrayItems[i].paywaveRCP[0] |= drl.isStatusCheck() ? (1 << 7) : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isAuthOfZeroCheck() ? (1 << 6) : 0;
            arrayItems[i].paywaveRCP[0] |= drl.getAuthOfZeroCheckOption()>0 ? (1 << 5) : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isReaderContactlessTransLimitCheck() ? (1 << 4) : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isReaderCVMReqLimitCheck() ? (1 << 3) : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isReaderContactlessFloorLimitCheck() ? (1 << 2) : 0;

            arrayItems[i].paywaveRCP[0] |= 0x03;

            System.arraycopy(drl.getReaderContactlessTransLimit(), 0, arrayItems[i].paywaveTransLimit, 0, Math.min(drl.getReaderContactlessTransLimit().length, arrayItems[i].paywaveTransLimit.length));
            System.arraycopy(drl.getReaderCVMReqLimit(), 0, arrayItems[i].paywaveCVMLimit, 0, Math.min(drl.getReaderCVMReqLimit().length, arrayItems[i].paywaveCVMLimit.length));
            System.arraycopy(drl.getReaderContactlessFloorLimit(), 0, arrayItems[i].paywaveFloorLimit, 0, Math.min(drl.getReaderContactlessFloorLimit().length, arrayItems[i].paywaveFloorLimit.length));

        }

        // The kernel reports success as 1; any other value becomes -1, and nothing is stored on
        // the Java side either way.
        if (mEmvL2.setDrl(arrayItems, 1) != 1) {
            return -1;
        }

        return 0;
    }

    @Override
    public int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> drlEntityList) {
        if (drlEntityList == null || drlEntityList.size() == 0) {
            return -2;
        }

        DynamicReaderLimit[] arrayItems = new DynamicReaderLimit[drlEntityList.size()];

        for (int i = 0; i < arrayItems.length; i++) {
            DynamicReaderLimitEntity drl = drlEntityList.get(i);

            arrayItems[i] = new DynamicReaderLimit();
            arrayItems[i].appProgIDlen = (byte) drl.getAppProgID().length;
            System.arraycopy(drl.getAppProgID(), 0, arrayItems[i].appProgID, 0, Math.min(drl.getAppProgID().length, arrayItems[i].appProgID.length));
            arrayItems[i].paywaveRCP[0] |= drl.isStatusCheck() ? (1 << 7) : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isAuthOfZeroCheck() ? (1 << 6) : 0;
            arrayItems[i].paywaveRCP[0] |= drl.getAuthOfZeroCheckOption()>0 ? (1 << 5) : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isReaderContactlessTransLimitCheck() ? (1 << 4) : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isReaderCVMReqLimitCheck() ? (1 << 3) : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isReaderContactlessFloorLimitCheck() ? (1 << 2) : 0;

            arrayItems[i].paywaveRCP[0] |= 0x03;

            System.arraycopy(drl.getReaderContactlessTransLimit(), 0, arrayItems[i].paywaveTransLimit, 0, Math.min(drl.getReaderContactlessTransLimit().length, arrayItems[i].paywaveTransLimit.length));
            System.arraycopy(drl.getReaderCVMReqLimit(), 0, arrayItems[i].paywaveCVMLimit, 0, Math.min(drl.getReaderCVMReqLimit().length, arrayItems[i].paywaveCVMLimit.length));
            System.arraycopy(drl.getReaderContactlessFloorLimit(), 0, arrayItems[i].paywaveFloorLimit, 0, Math.min(drl.getReaderContactlessFloorLimit().length, arrayItems[i].paywaveFloorLimit.length));

        }

        if (mEmvL2.setDrl(arrayItems, 2) != 1) {
            return -1;
        }

        return 0;
    }

    /**
     * Same input types and partial-store rules as setAidParaList, but each record goes to setCapk.
     */
    public synchronized <T> int setCAPKList(List<T> capkTlvList) {
        LogUtils.info("call setCAPKList");
        if (capkTlvList == null || capkTlvList.size() == 0) {
            return -2;
        }

        byte[] tlv;
        for (T capk : capkTlvList) {
            if (capk instanceof byte[]) {
                tlv = (byte[]) capk;
            } else if (capk instanceof CapkEntity) {
                tlv = ByteUtils.hexString2ByteArray(capkEntityToTlv((CapkEntity) capk));
            } else if (capk instanceof String) {
                tlv = ByteUtils.hexString2ByteArray((String) capk);
            } else {
                return -2;
            }

            if (mEmvL2.setCapk(tlv, tlv.length) != 1) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Builds one CAPK record as TLV hex in this order: RID, index, expiry, hash indicator,
     * algorithm indicator, modulus, exponent, checksum. The index and both indicators are single
     * bytes cast from int.
     */
    private String capkEntityToTlv(CapkEntity capk) {
        byte[] value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capk.getRid()));

        String capkTemp = ByteUtils.byteArray2HexString(value);
        value = TlvUtils.getTLVData("", new byte[]{(byte) (capk.getCapkIdx())});
        capkTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capk.getExpireDate()));
        capkTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", new byte[]{(byte) (capk.getHashInd())});
        capkTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", new byte[]{(byte) (capk.getArithInd())});
        capkTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capk.getModulus()));
        capkTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capk.getExponent()));
        capkTemp += ByteUtils.byteArray2HexString(value);

        value = TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capk.getCheckSum()));
        capkTemp += ByteUtils.byteArray2HexString(value);

        return capkTemp.toUpperCase();
    }

    /**
     * A null or empty tag returns null without asking the kernel. FROM_CARD passes true as the
     * kernel's second argument; any other source, including null, passes false.
     */
    public byte[] getTlv(byte[] tag, EmvDataSourceEnum pathId) {
        LogUtils.info("call getTlv");
        byte[] data;
        if (tag != null && tag.length != 0) {
            LogUtils.debug("tag {} form {}", ByteUtils.byteArray2HexString(tag), (pathId == EmvDataSourceEnum.FROM_CARD ? "card" : "kernel"));
            data = mEmvL2.getIccReadTLV(tag, pathId == EmvDataSourceEnum.FROM_CARD);
            if (data != null) {
                LogUtils.debug("tag {},data {}",ByteUtils.byteArray2HexString(tag),ByteUtils.byteArray2HexString(data));
                return data;
            } else {
                LogUtils.debug("data null");
            }
        }

        return null;
    }

    /**
     * An empty value array is allowed; only a null or empty tag or a null value gives -2. A kernel
     * result of 1 maps to 0, anything else to -1.
     */
    public int setTlv(byte[] tag, byte[] value) {
        LogUtils.info("call setTlv");
        if (tag == null || tag.length == 0 || value == null) {
            return -2;
        }

        if (mEmvL2.setIccConfigTLV(tag, value, value.length) == 1) {
            return 0;
        }

        return -1;
    }

    /**
     * Reads the card's transaction log. It runs flow1 with procType 4 and, on a mapped 0, asks the
     * kernel for the records plus a format list, then parses each record with that format. A null
     * record list ends with -1 and a failed flow ends with its mapped code. Like emvProcess, it
     * returns 0 at once and reports through onFinish.
     */
    public int getEmvCardLog(final EmvChannelTypeEnum channelType, final OnEmvProcessListener listener) {
        LogUtils.info("call getEmvCardLog");
        if (listener == null || channelType == null) {
            return -2;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsCancel = false;
                mIsRf = channelType == EmvChannelTypeEnum.FROM_PICC;
                mEmvProcessListener = listener;
                if (!powerOn()) {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = -8014;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                    return;
                }
                EmvTransData emvTransData = new EmvTransData();
                emvTransData.procType = 4;
                // The kernel channel is 0 only for FROM_ICC; every other channel type is sent as
                // 1.
                emvTransData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(channelType) ? 0 : 1);

                int iRet = mEmvL2.emvProcessFlow1(emvTransData, mEmvL2ProcessListener);

                iRet = emvResultMapper(iRet, false, false);
                if (iRet == 0) {
                    // The kernel fills this 100-byte buffer with the tag-and-length list that
                    // describes the layout of each record.
                    byte[] logFormat = new byte[100];
                    List<byte[]> ecLog = mEmvL2.readEcLog(mIsRf, logFormat);
                    if (ecLog != null) {
                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormat));
                        ArrayList<EmvCardLogEntity> list = new ArrayList<>();
                        for (byte[] aLog : ecLog) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(aLog));
                            EmvCardLogEntity emvCardLog = getEcLogByFormat(logFormat, aLog);
                            list.add(emvCardLog);
                        }
                        EmvProcessResultEntity emvProcessResult = new EmvProcessResultEntity();
                        emvProcessResult.emvLog = list;

                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = 0;
                        bean.entity = emvProcessResult;
                        emvListenerDeal(bean, mEmvProcessListener);
                    } else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -1;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);

                    }
                } else {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = iRet;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }
        });
        return 0;
    }

    /**
     * Same flow and error codes as getEmvCardLog, but it reads load records, parses them with
     * getEcLoadLogByFormat and returns them in emvLoadLog.
     */
    public int getEmvCardLoadLog(final EmvChannelTypeEnum channelType, final OnEmvProcessListener listener) {
        LogUtils.info("call getEmvCardLoadLog");
        if (listener == null || channelType == null) {
            return -2;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsCancel = false;
                mIsRf = channelType == EmvChannelTypeEnum.FROM_PICC;
                mEmvProcessListener = listener;
                if (!powerOn()) {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = -8014;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                    return;
                }
                EmvTransData emvTransData = new EmvTransData();
                emvTransData.procType = 4;
                emvTransData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(channelType) ? 0 : 1);

                int iRet = mEmvL2.emvProcessFlow1(emvTransData, mEmvL2ProcessListener);

                iRet = emvResultMapper(iRet, false, false);
                if (iRet == 0) {
                    byte[] logFormat = new byte[100];
                    List<byte[]> ecLog = mEmvL2.readEcLoadLog(mIsRf, logFormat);
                    if (ecLog != null) {
                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormat));
                        ArrayList<EmvCardLoadLogEntity> list = new ArrayList<>();
                        for (byte[] aLog : ecLog) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(aLog));
                            EmvCardLoadLogEntity emvCardLoadLog = getEcLoadLogByFormat(logFormat, aLog);
                            list.add(emvCardLoadLog);
                            LogUtils.debug("TransDate {}", emvCardLoadLog.getTransDate());
                            LogUtils.debug("TransTime {}", emvCardLoadLog.getTransTime());
                            LogUtils.debug("CntCode {}", emvCardLoadLog.getCntCode());
                            LogUtils.debug("", new Object[]{emvCardLoadLog.getMerName()});
                            LogUtils.debug("", emvCardLoadLog.getP1());
                            LogUtils.debug("", emvCardLoadLog.getP2());
                            LogUtils.debug("before {}", emvCardLoadLog.getBefore());
                            LogUtils.debug("after {}", emvCardLoadLog.getAfter());
                        }
                        EmvProcessResultEntity emvProcessResult = new EmvProcessResultEntity();
                        emvProcessResult.emvLoadLog = list;

                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = 0;
                        bean.entity = emvProcessResult;
                        emvListenerDeal(bean, mEmvProcessListener);
                    } else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -1;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                } else {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = iRet;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }
        });
        return 0;
    }


    /**
     * Walks the format list as a tag plus one length byte, with no value, and takes that many
     * record bytes in the same order. A tag is two bytes when the low five bits of its first byte
     * are all set (0x9F & 0x1F = 0x1F), otherwise one. Example: format 9F 02 06 takes record bytes
     * 0 to 5 as the amount hex. The walk stops at a 0 format byte, at the end of either array, or
     * at a tag with no room for its length byte.
     */
    private EmvCardLogEntity getEcLogByFormat(byte[] format, byte[] log) {
        if (format == null || log == null) {
            return null;
        }
        EmvCardLogEntity emvCardLogEntity = new EmvCardLogEntity();
        int indexLog = 0;
        int indexFormat = 0;
        while (indexLog < log.length && indexFormat < format.length && format[indexFormat] != 0) {
            int tagByteLen = (format[indexFormat] & 0x1F) == 0x1F ? 2 : 1;
            if (indexFormat + tagByteLen >= format.length) {
                break;
            }
            byte[] tag = Arrays.copyOfRange(format, indexFormat, indexFormat + tagByteLen);
            indexFormat += tagByteLen;
            int tagLen = format[indexFormat++] & 0xFF;
            // copyOfRange pads with zero bytes when the record is shorter than the declared
            // length, so a short record yields zero-filled values rather than an exception. Tags
            // not matched below still advance the record index.
            byte[] data = Arrays.copyOfRange(log, indexLog, indexLog + tagLen);
            indexLog += tagLen;
            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {
                // Only the last two year digits are held in the record, so "20" is prefixed to the
                // hex.
                emvCardLogEntity.transDate = "20" + ByteUtils.byteArray2HexString(data);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x21})) {
                emvCardLogEntity.transTime = ByteUtils.byteArray2HexString(data);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x02})) {
                emvCardLogEntity.amt = ByteUtils.byteArray2HexString(data);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x03})) {
                emvCardLogEntity.otherAmt = ByteUtils.byteArray2HexString(data);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x1A})) {
                emvCardLogEntity.cntCode = ByteUtils.byteArray2HexString(data);
            } else if (Arrays.equals(tag, new byte[]{})) {
                emvCardLogEntity.curCode = ByteUtils.byteArray2HexString(data);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x4E})) {
                emvCardLogEntity.merName = data;
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9C})) {
                emvCardLogEntity.serveType = ByteUtils.byteArray2HexString(data);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x36})) {
                emvCardLogEntity.atc = ByteUtils.byteArray2HexString(data);
            }

        }
        return emvCardLogEntity;
    }

    private EmvCardLoadLogEntity getEcLoadLogByFormat(byte[] format, byte[] log) {
        if (format == null || log == null) {
            return null;
        }
        EmvCardLoadLogEntity emvCardLoadLogEntity = new EmvCardLoadLogEntity();
        // A load record starts with a fixed 14-byte block: bytes 0 and 1 as p1 and p2, bytes 2 to
        // 7 as before, and bytes 8 to 13 as after. The tag-driven values begin at offset 14, and a
        // record shorter than 14 bytes is zero-filled by copyOfRange.
        byte[] addData = Arrays.copyOfRange(log, 0, 14);
        // Integer.toHexString drops leading zeros, so 0x05 gives "5", not "05".
        emvCardLoadLogEntity.p1 = Integer.toHexString(addData[0] & 0xFF);
        emvCardLoadLogEntity.p2 = Integer.toHexString(addData[1] & 0xFF);
        emvCardLoadLogEntity.before = ByteUtils.byteArray2HexString(Arrays.copyOfRange(addData, 2, 8));
        emvCardLoadLogEntity.after = ByteUtils.byteArray2HexString(Arrays.copyOfRange(addData, 8, 14));
        int indexLog = 14;
        int indexFormat = 0;


        while (indexLog < log.length && indexFormat < format.length && format[indexFormat] != 0) {
            int tagByteLen = (format[indexFormat] & 0x1F) == 0x1F ? 2 : 1;
            if (indexFormat + tagByteLen >= format.length) {
                break;
            }
            byte[] tag = Arrays.copyOfRange(format, indexFormat, indexFormat + tagByteLen);
            indexFormat += tagByteLen;
            int tagLen = format[indexFormat++] & 0xFF;
            byte[] data = Arrays.copyOfRange(log, indexLog, indexLog + tagLen);
            indexLog += tagLen;
            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {
                emvCardLoadLogEntity.transDate = "20" + ByteUtils.byteArray2HexString(data);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x21})) {
                emvCardLoadLogEntity.transTime = ByteUtils.byteArray2HexString(data);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x1A})) {
                emvCardLoadLogEntity.cntCode = ByteUtils.byteArray2HexString(data);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x4E})) {
                emvCardLoadLogEntity.merName = data;
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x36})) {
                emvCardLoadLogEntity.atc = ByteUtils.byteArray2HexString(data);
            }

        }
        return emvCardLoadLogEntity;
    }

    /**
     * Forwards to the kernel and returns 0 whatever the kernel does.
     */
    public int clearLog() {
        mEmvL2.clearLog();
        return 0;
    }

    /**
     * Reads card balances. It runs flow1 with procType 3 and, on a mapped 0, collects tags 9F51
     * and 9F79 and the second pair DF71 and DF79 from the kernel. A missing tag leaves its result
     * field unset, and a failed flow finishes with its mapped code. Only a null listener is
     * rejected here.
     */
    public int emvGetEcBalance(final EmvChannelTypeEnum channelType, final OnEmvProcessListener listener) {
        LogUtils.info("call emvGetEcBalance");
        if (listener == null) {
            return -2;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsCancel = false;
                mIsRf = channelType == EmvChannelTypeEnum.FROM_PICC;
                mEmvProcessListener = listener;
                if (!powerOn()) {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = -8014;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                    return;
                }
                EmvTransData emvTransData = new EmvTransData();
                emvTransData.procType = 3;
                emvTransData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(channelType) ? 0 : 1);

                int iRet = mEmvL2.emvProcessFlow1(emvTransData, mEmvL2ProcessListener);

                iRet = emvResultMapper(iRet, false, false);
                if (iRet == 0) {
                    EmvProcessResultEntity emvProcessResult = new EmvProcessResultEntity();
                    byte[] currencyCode = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x51}, false);
                    byte[] balance = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x79}, false);
                    LogUtils.debug("balance {}", ByteUtils.byteArray2HexString(balance));
                    if (currencyCode != null) {
                        emvProcessResult.currencyCode = currencyCode;
                    }
                    if (balance != null) {
                        emvProcessResult.ecBalance = balance;
                    }

                    currencyCode = mEmvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x71}, false);
                    balance = mEmvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x79}, false);
                    if (currencyCode != null) {
                        emvProcessResult.secondCurrencyCode = currencyCode;
                    }

                    if (balance != null) {
                        emvProcessResult.secondEcBalance = balance;
                    }
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = 0;
                    bean.entity = emvProcessResult;

                    emvListenerDeal(bean, mEmvProcessListener);
                } else {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = iRet;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }
        });
        return 0;
    }

    /**
     * Keeps a twelve-character padded copy for the free-PIN limit comparison, while the kernel
     * receives the amount exactly as given.
     */
    public void onSetRequestAmountResponse(String amount) {
        LogUtils.info("call onSetRequestAmountResponse");
        mTransAmount=leftPad(amount, 12, '0');
        mEmvL2.onSetRequestAmountResponse(amount);
    }

    public void onSetSelAppResponse(int selResult) {
        LogUtils.info("call onSetSelAppResponse");
        mEmvL2.onSetSelAppResponse(selResult);
    }

    public void onSetConfirmEcSwitchResponse(boolean isConfirm) {
        LogUtils.info("call onSetConfirmEcSwitchResponse");
        mEmvL2.onSetConfirmEcSwitchResponse(isConfirm);
    }

    public void onSetConfirmCardNoResponse(boolean isConfirm) {
        LogUtils.info("call onSetConfirmCardNoResponse");
        mEmvL2.onSetConfirmCardNoResponse(isConfirm);
    }

    public void onSetCertVerifyResponse(boolean isVerify) {
        LogUtils.info("call onSetCertVerifyResponse");
        mEmvL2.onSetCertVerifyResponse(isVerify);
    }

    public void onSetRemoveCardResponse() {
        LogUtils.info("call onSetRemoveCardResponse");
        mEmvL2.onSetRemoveCardResponse();
    }

    /**
     * Second half of an online run, posted to the handler so it runs after the emvProcess task has
     * finished. retCode 0 becomes flow2 flag 1 and any other value becomes 0. The reject and auth
     * codes go as the strings' bytes in the platform charset, or null when empty. The mapped
     * result is then refined by judgeIssuerAuthErr.
     */
    public void onSetOnlineProcResponse(final int retCode, final EmvOnlineResultEntity result) {
        LogUtils.info("call onSetOnlineProcResponse");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] respCode = null;
                byte[] authCode = null;
                byte[] field55 = null;

                if (result != null) {
                    LogUtils.debug("", result.getRejCode());
                    LogUtils.debug("authCode {}", result.getAuthCode());
                    LogUtils.debug("recvF55 {}", ByteUtils.byteArray2HexString(result.getRecvField55()));
                    if (!TextUtils.isEmpty(result.getRejCode())) {
                        respCode = result.getRejCode().getBytes();
                    }

                    if (!TextUtils.isEmpty(result.getAuthCode())) {
                        authCode = result.getAuthCode().getBytes();
                    }

                    field55 = result.getRecvField55();
                }

                int iRet = mEmvL2.emvProcessFlow2((byte) (retCode == 0 ? 1 : 0), respCode, authCode, field55);

                LogUtils.debug("", iRet);
                iRet = emvResultMapper(iRet, false, false);
                // Issuer script results from tag DF31 are attached only when present and
                // non-empty, and only successful finishes carry the entity.
                byte[] scriptResult = mEmvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x31}, false);
                LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));

                EmvProcessResultEntity emvProcessResult = new EmvProcessResultEntity();
                if (scriptResult != null && scriptResult.length > 0) {
                    emvProcessResult.scriptResult = scriptResult;
                }
                // Outcome table: success without an issuer-auth error gives 0 and success with one
                // gives -8026, both with the result entity. Failure with the error gives -8022 and
                // failure without it gives the mapped code, both without an entity.
                if (iRet == 0) {
                    if (judgeIssuerAuthErr()){
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -8026;
                        bean.entity = emvProcessResult;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = 0;
                        bean.entity = emvProcessResult;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                } else {
                    if (judgeIssuerAuthErr()){
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -8022;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }else{
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = iRet;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                }
            }
        });
    }

    public void onSetPinInputResponse(boolean isConfirm, boolean isBypass) {
        LogUtils.info("call onSetPinInputResponse");
        mEmvL2.onSetPinInputResponse(isConfirm, isBypass);
    }

    /**
     * READ_CARD_AGAIN powered the card off, so it is powered on here on the caller's thread. The
     * kernel then gets isSuccess as given, whatever powerOn returned.
     */
    public void onSetReadCardAgainResponse(boolean isSuccess) {
        LogUtils.info("call onSetReadCardAgainResponse");
        powerOn();
        mEmvL2.onSetReadCardAgainResponse(isSuccess);
    }

    public void onSetAfterFinalSelectedAppResponse(boolean isSuccess) {
        LogUtils.info("call onSetAfterFinalSelectedAppResponse");
        mEmvL2.onSetAfterFinalSelectedAppResponse(isSuccess);
    }

    public void onSetPromptResponse(boolean isConfirm) {
        LogUtils.info("call onSetPromptResponse");
        mEmvL2.onSetPromptResponse(isConfirm);
    }

    /**
     * Synchronized like the other AID and CAPK list methods, so deletes never interleave with a
     * list being stored or read through this instance.
     */
    public synchronized void delAllAid() {
        LogUtils.info("call delAllAid");
        mEmvL2.delAllAid();
    }

    public synchronized void delAllCapk() {
        LogUtils.info("call delAllCapk");
        mEmvL2.delAllCapk();
    }

    /**
     * Null gives false without a kernel call; otherwise the result is true only when the kernel
     * returns 1.
     */
    public synchronized boolean delOneAid(byte[] aid) {
        LogUtils.info("call delOneAid");
        if (aid == null) {
            return false;
        }
        return mEmvL2.delOneAid(aid, aid.length) == 1;
    }

    public synchronized boolean delOneCapk(byte[] rid, int capkIdx) {
        LogUtils.info("call delOneCapk");
        if (rid == null) {
            return false;
        }
        return mEmvL2.delOneCapk(rid, capkIdx) == 1;
    }

    /**
     * Joins kernel values for the given hex tags as TLV hex, skipping tags that have no value or
     * an empty one. The buffer holds 512 bytes, and ByteBuffer.put throws BufferOverflowException
     * once the combined TLVs go past that. Only the written part, up to position, is returned.
     */
    public String getTlvByTags(String[] tags) {
        ByteBuffer bb = ByteBuffer.allocate(512);
        for (String tag : tags) {
            byte[] value = getTlv(ByteUtils.hexString2ByteArray(tag), EmvDataSourceEnum.FROM_KERNEL);
            if (value != null && value.length > 0) {
                bb.put(TlvUtils.getTLVData(tag, value));
            }
        }
        return ByteUtils.byteArray2HexString(Arrays.copyOfRange(bb.array(), 0, bb.position()));
    }

    /**
     * The kernel code is used directly as an enum ordinal, so a code outside the enum's range
     * throws ArrayIndexOutOfBoundsException.
     */
    public QpbocErrCodeEnum getQPBOCErrCode() {
        int code = mEmvL2.getQPBOCErrCode();
        return QpbocErrCodeEnum.values()[code];
    }

    public void emvDebugLog(boolean isEnable) {
        mEmvL2.emvDebugLog(isEnable);
    }

    /**
     * Kernel mode 0 is reported as EMV; any other value as MSD.
     */
    public EmvModeEnum getEmvContactlessMode() {
        return mEmvL2.getEmvContectLessMode() == 0 ? EmvModeEnum.EMV : EmvModeEnum.MSD;
    }

    public boolean getSignNeed() {
        return mEmvL2.getSignNeed();
    }

    public synchronized int getAidListNum() {
        return mEmvL2.getAidNum();
    }

    public synchronized int getCapkListNum() {
        return mEmvL2.getCapkNum();
    }

    /**
     * Null from the kernel comes back as null, and an empty kernel list as an empty list.
     */
    public synchronized List<AidEntity> getAidList() {
        List<AidEntity> aidEntityList = new ArrayList<AidEntity>();
        List<byte[]> aidList = mEmvL2.getAidList();

        if (aidList == null) {
            return null;
        }

        for (byte[] aid : aidList) {
            aidEntityList.add(tlvToAidEntity(ByteUtils.byteArray2HexString(aid)));
        }

        return aidEntityList;
    }

    /**
     * Each field is looked up by its own tag across the whole record, and the first match wins; a
     * missing tag leaves the entity default. ASI and the four transaction and contactless limits
     * are read as decimal text, and the other numeric fields as hex.
     */
    private AidEntity tlvToAidEntity(String aid) {
        AidEntity aidEntity = new AidEntity();

        List<String> tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setAid(tlv.get(0));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setAsi(Integer.valueOf(tlv.get(0)));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setAppVerNum(tlv.get(0));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setTacDefault(tlv.get(0));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setTacOnline(tlv.get(0));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setTacDenial(tlv.get(0));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setFloorLimit(Integer.parseInt(tlv.get(0), 16));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setThreshold(Integer.parseInt(tlv.get(0), 16));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setMaxTargetPercent(Integer.parseInt(tlv.get(0), 16));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setTargetPercent(Integer.parseInt(tlv.get(0), 16));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setDDOL(tlv.get(0));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setOnlinePinCap(Integer.parseInt(tlv.get(0), 16));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setTransLimit(Long.valueOf(tlv.get(0)));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setContactlessCvmLimit(Long.valueOf(tlv.get(0)));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setContactlessTransLimit(Long.valueOf(tlv.get(0)));
        }

        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setContactlessFloorLimit(Long.valueOf(tlv.get(0)));
        }

        return aidEntity;
    }

    /**
     * Unlike getAidList, an empty kernel list also returns null here.
     */
    public synchronized List<CapkEntity> getCapkList() {
        List<CapkEntity> capkEntityList = new ArrayList<CapkEntity>();
        List<byte[]> capkList = mEmvL2.getCapkList();

        if (capkList == null || capkList.size() == 0) {
            return null;
        }

        for (byte[] capk : capkList) {
            capkEntityList.add(tlvToCapkEntity(ByteUtils.byteArray2HexString(capk)));
        }

        return capkEntityList;
    }

    /**
     * Reverse of capkEntityToTlv. The index and both indicators are parsed as hex, and the
     * remaining fields are kept as hex strings; missing tags leave defaults.
     */
    private CapkEntity tlvToCapkEntity(String capk) {
        CapkEntity capkEntity = new CapkEntity();

        List<String> tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setRid(tlv.get(0));
        }

        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setCapkIdx(Integer.parseInt(tlv.get(0), 16));
        }

        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setExpireDate((tlv.get(0)));
        }

        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setHashInd(Integer.parseInt(tlv.get(0), 16));
        }

        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setArithInd(Integer.parseInt(tlv.get(0), 16));
        }

        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setModulus(tlv.get(0));
        }

        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setExponent(tlv.get(0));
        }

        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setCheckSum(tlv.get(0));
        }

        return capkEntity;
    }

    @Override
    public synchronized <T> int newSetAidParaList(List<T> aidParaTlvList) {
        LogUtils.info("call newSetAidParaList");
        if (aidParaTlvList == null || aidParaTlvList.size() == 0) {
            return -2;
        }
        byte[] tlv;
        for (T aid : aidParaTlvList) {
            if (aid instanceof byte[]) {
                tlv = (byte[]) aid;
            } else if (aid instanceof AidEntity) {
                tlv = ByteUtils.hexString2ByteArray(aidEntityToTlv((AidEntity) aid));
            } else if (aid instanceof String) {
                tlv = ByteUtils.hexString2ByteArray((String) aid);
            } else {
                return -2;
            }
            if (mEmvL2.newSetAid(tlv, tlv.length) != 1) {

                return -1;
            }
        }
        return 0;
    }

    @Override
    public synchronized <T> int newSetCAPKList(List<T> capkTlvList) {
        LogUtils.info("call newSetCAPKList");
        if (capkTlvList == null || capkTlvList.size() == 0) {
            return -2;
        }

        byte[] tlv;
        for (T capk : capkTlvList) {
            if (capk instanceof byte[]) {
                tlv = (byte[]) capk;
            } else if (capk instanceof CapkEntity) {
                tlv = ByteUtils.hexString2ByteArray(capkEntityToTlv((CapkEntity) capk));
            } else if (capk instanceof String) {
                tlv = ByteUtils.hexString2ByteArray((String) capk);
            } else {
                return -2;
            }

            if (mEmvL2.newSetCapk(tlv, tlv.length) != 1) {
                return -1;
            }
        }

        return 0;
    }

    @Override
    public synchronized void newDelAllAid() {
        LogUtils.info("call newDelAllAid");
        mEmvL2.newDelAllAid();
    }

    @Override
    public synchronized void newDelAllCapk() {
        LogUtils.info("call newDelAllCapk");
        mEmvL2.newDelAllCapk();
    }

    @Override
    public synchronized boolean newDelOneAid(byte[] aid) {
        LogUtils.info("call newDelOneAid");
        if (aid == null) {
            return false;
        }
        return mEmvL2.newDelOneAid(aid, aid.length) == 1;
    }

    @Override
    public synchronized boolean newDelOneCapk(byte[] rid, int capkIdx) {
        LogUtils.info("call newDelOneCapk");
        if (rid == null) {
            return false;
        }
        return mEmvL2.newDelOneCapk(rid, capkIdx) == 1;
    }

    @Override
    public synchronized int newGetAidListNum() {
        return mEmvL2.newGetAidNum();
    }

    @Override
    public synchronized int newGetCapkListNum() {
        return mEmvL2.newGetCapkNum();
    }

    @Override
    public synchronized List<AidEntity> newGetAidList() {
        List<AidEntity> aidEntityList = new ArrayList<AidEntity>();
        List<byte[]> aidList = mEmvL2.newGetAidList();

        if (aidList == null) {
            return null;
        }

        for (byte[] aid : aidList) {
            aidEntityList.add(tlvToAidEntity(ByteUtils.byteArray2HexString(aid)));
        }

        return aidEntityList;
    }

    @Override
    public synchronized List<CapkEntity> newGetCapkList() {
        List<CapkEntity> capkEntityList = new ArrayList<CapkEntity>();
        List<byte[]> capkList = mEmvL2.newGetCapkList();

        if (capkList == null || capkList.size() == 0) {
            return null;
        }

        for (byte[] capk : capkList) {
            capkEntityList.add(tlvToCapkEntity(ByteUtils.byteArray2HexString(capk)));
        }

        return capkEntityList;
    }

    /**
     * Reads the application identifier from tag 84, falls back to 9F06 when 84 is absent, and
     * checks its hex text for a fixed substring. emvResultMapper calls it only for QPASS runs.
     */
    private boolean isUnionPayAid() {
        byte[] aid = getTlv(new byte[]{(byte)0x84}, EmvDataSourceEnum.FROM_KERNEL);

        if (aid == null) {
            aid = getTlv(new byte[]{(byte) 0x9F, 0x06}, EmvDataSourceEnum.FROM_KERNEL);
        }

        return ByteUtils.byteArray2HexString(aid).toUpperCase().contains("");
    }

    // Maps kernel return codes to API result codes.
    private int emvResultMapper(int retCode, boolean isEc, boolean isQ) {
        int result;
        // Positive codes 1, 202, 208 to 210, 212 to 214, 302 and 305 count as success (0). The
        // other listed codes map group by group, and any unlisted code becomes -1. For 201, 211
        // and 301 the base -8007 becomes -8006 for EC and -8002 for QPASS, with QPASS winning when
        // both are set: 301 with isEc and isQ gives -8002.
        switch (retCode) {
            case 1:
            case 305:
            case 202:
            case 302:
            case 210:
            case 214:
            case 208:
            case 209:
            case 212:
            case 213:
                result = 0;
                break;

            case 306:
            case -242:
            case -109:
                result = -8027;
                break;

            case 201:
            case 211:
            case 301:
                result = -8007;
                if (isEc) {
                    result = -8006;
                }
                if (isQ) {
                    result = -8002;
                }
                break;

            // 203 and 303 ask for online handling (-8019). Under QPASS this becomes -8003 when the
            // AID check matches, and otherwise stays -8019.
            case 203:
            case 303:
                result = -8019;
                if(isQ){
                    if (isUnionPayAid()){
                        result=-8003;
                    }else{
                        result=-8019;
                    }
                }
                break;

            case -321:
            case -301:
            case -229:
            case -220:
            case -202:
                result = -8025;
                break;

            case -319:
            case -223:
                result = -8001;
                break;

            case -231:
                result = -8015;
                break;

            case -316:
            case -215:
                result = -8024;
                break;

            case -315:
            case -214:
                result = -8013;
                break;

            case -314:
            case -213:
                result = -8014;
                break;

            case -313:
            case -212:
                result = -8029;
                break;

            case -312:
            case -211:
                result = -8010;
                break;

            case -311:
            case -210:
                result = -8020;
                break;

            case -310:
            case -304:
            case -302:
            case -222:
            case -219:
            case -209:
            case -203:
                result = -8021;
                break;

            case -308:
            case -207:
                result = -8012;
                break;

            case -307:
            case -306:
            case -305:
            case -206:
            case -205:
            case -204:
                result = -8009;
                break;

            case -303:
            case -221:
                result = -8028;
                break;

            case -225:
                result = -8017;
                break;

            case -224:
                result = -8016;
                break;

            default:
                result = -1;
                break;
        }

        LogUtils.debug("resultFliter in {} out {}",retCode,result);
        return result;
    }

    /**
     * True only when two EMV flags are both set: TVR (tag 95) byte 5 bit 0x40, issuer
     * authentication failed, and TSI (tag 9B) byte 1 bit 0x10, issuer authentication performed.
     * TSI is read only when the TVR bit is set.
     */
    private boolean judgeIssuerAuthErr(){
        boolean flag=false;
        byte[] value = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x95}, false);

        if(value!=null&&0x40==(value[4]&0x40)){
            flag=true;
        }

        if(flag){
            flag=false;
            value = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            if(value!=null&&0x10==(value[0]&0x10)){
                flag=true;
            }
        }

        return flag;
    }

    private boolean judgeScriptResultOK(byte[] scriptResult){
        LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));
        boolean flag=false;
        byte[] value = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        LogUtils.debug("95 {}", ByteUtils.byteArray2HexString(value));
        if(value!=null&&0x10!=(value[4]&0x10)){
            flag=true;
        }

        if(flag){
            flag=false;
            value = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            LogUtils.debug("", ByteUtils.byteArray2HexString(value));
            if(value!=null&&4==(value[0]&4)){
                flag=true;
            }
        }

        if(flag){
            flag=false;
            int length=scriptResult.length;
            for (int i = 0; i < length / 5; i++) {
                if ((scriptResult[i * 5] & 0xF0) != 0x20) {
                    return false;
                }

                flag = true;
            }
        }

        return flag;
    }

    /**
     * Builds the kernel's EmvTransData from the API entity. The trace number, date and time are
     * padded hex text, packed two digits per byte: 8 digits to 4 bytes and 6 digits to 3. Amounts,
     * merchant id and terminal id become ASCII padded to 12, 15 and 8 characters. Null or empty
     * entity fields leave the kernel defaults. It also writes mTransAmount and the QPS fields, so
     * it must run after emvProcess resets them.
     */
    private EmvTransData innerEmvTransDataMapper(EmvTransDataEntity emvTransDataEntity) {
        EmvTransData emvTransData = new EmvTransData();

        if (emvTransDataEntity.getAlgType() != null) {
            // RSA maps to 0, and any other algorithm to 1.
            emvTransData.algType = (byte) (EmvAlgorithmTypeEnum.RSA.equals(emvTransDataEntity.getAlgType()) ? 0 : 1);
        }

        if (emvTransDataEntity.getProcType() != null) {
            switch (emvTransDataEntity.getProcType()) {
                case FULL:
                    emvTransData.procType = 0;
                    break;
                case SIMPLE:
                    emvTransData.procType = 1;
                    break;
                case QPASS:
                    emvTransData.procType = 2;
                    break;
                default:
                    emvTransData.procType = 0;
                    break;
            }
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getTraceNo())) {
            emvTransData.traceNo = ByteUtils.hexString2ByteArray(leftPad(emvTransDataEntity.getTraceNo(), 8, '0'));
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getTransAmt())) {
            // Example: a transAmt of "1500" becomes "000000001500" and is sent as those twelve
            // ASCII bytes, the same text the free-PIN check compares.
            emvTransData.transAmt = leftPad(emvTransDataEntity.getTransAmt(), 12, '0').getBytes();
            mTransAmount=leftPad(emvTransDataEntity.getTransAmt(), 12, '0');
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getCashbackAmt())) {
            emvTransData.cashbackAmt = leftPad(emvTransDataEntity.getCashbackAmt(), 12, '0').getBytes();
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getTransDate())) {
            emvTransData.transDate = ByteUtils.hexString2ByteArray(leftPad(emvTransDataEntity.getTransDate(), 6, '0'));
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getTransTime())) {
            emvTransData.transTime = ByteUtils.hexString2ByteArray(leftPad(emvTransDataEntity.getTransTime(), 6, '0'));
        }

        if (emvTransDataEntity.getMerName() != null) {
            // The merchant name is cut to at most 40 bytes; shorter names are copied whole.
            int maxLen = Math.min(emvTransDataEntity.getMerName().length, 40);
            emvTransData.merName = Arrays.copyOfRange(emvTransDataEntity.getMerName(), 0, maxLen);
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getMerId())) {
            emvTransData.merId = leftPad(emvTransDataEntity.getMerId(), 15, '0').getBytes();
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getTermId())) {
            emvTransData.termId = leftPad(emvTransDataEntity.getTermId(), 8, '0').getBytes();
        }

        emvTransData.b9C = emvTransDataEntity.getB9C();
        emvTransData.isSupportEC = (byte) (emvTransDataEntity.isSupportEC() ? 1 : 0);
        // Unlike the log and balance paths, the channel is sent as the enum's ordinal.
        emvTransData.channelType = (byte) emvTransDataEntity.getChannelType().ordinal();
        emvTransData.isForceOnline = (byte) (emvTransDataEntity.isForceOnline() ? 1 : 0);
        emvTransData.isDefaultEC = (byte) (emvTransDataEntity.isDefaultEC() ? 1 : 0);
        emvTransData.isSupportCDCVM = (byte) (emvTransDataEntity.isSupportCDCVM() ? 1 : 0);
        emvTransData.isSupportQpassFreePwd = (byte) (emvTransDataEntity.isSupportQpassFreePwd() ? 1 : 0);

        // -1 is kept when no list is given. With a list, the mask starts at 0 and each constant
        // sets its bit: the constants on bits 0 and 2 give 1 | 4 = 5. Constants not in the switch
        // add nothing.
        emvTransData.supportQpassTypes = -1;
        emvTransData.isQpbocForGlobal=(byte)(emvTransDataEntity.isQpbocForGlobal ? 1 : 0);
        QpassEnum[] qpassSupports = emvTransDataEntity.getQpassSupport();
        if (qpassSupports != null) {
            emvTransData.supportQpassTypes = 0;
            for (QpassEnum qpassEnum : qpassSupports) {
                switch (qpassEnum) {
                    case QPBOC:
                        emvTransData.supportQpassTypes |= (1 << 0);
                        break;
                    case PAYWAVE:
                        emvTransData.supportQpassTypes |= (1 << 1);
                        break;
                    case PAYPASS:
                        emvTransData.supportQpassTypes |= (1 << 2);
                        break;
                    case AMEX:
                        emvTransData.supportQpassTypes |= (1 << 3);
                        break;
                    case DISCOVER:
                        emvTransData.supportQpassTypes |= (1 << 4);
                        break;
                    case JCB:
                        emvTransData.supportQpassTypes |= (1 << 5);
                        break;
                    default:
                        break;
                }
            }
        }

        emvTransData.isSupportMasterContactQPS = (byte) (emvTransDataEntity.isSupportMasterContactQPS ? 1 : 0);
        emvTransData.isSupportVisaContactQPS = (byte) (emvTransDataEntity.isSupportVisaContactQPS ? 1 : 0);
        if (!TextUtils.isEmpty(emvTransDataEntity.getMasterContactNoCvmLimit())) {
            emvTransData.masterContactNoCvmLimit = leftPad(emvTransDataEntity.getMasterContactNoCvmLimit(), 12, '0').getBytes();
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getVisaContactNoCvmLimit())) {
            emvTransData.visaContactNoCvmLimit = leftPad(emvTransDataEntity.getVisaContactNoCvmLimit(), 12, '0').getBytes();
        }

        // These feed the free-PIN check. The limit keeps its reset value of twelve zeros when the
        // entity leaves it empty, so only an all-zero amount then passes the amount test.
        mIsSupportUnionPayConactlessQps=emvTransDataEntity.isSupportUnionPayConactlessQps();

        if(!TextUtils.isEmpty(emvTransDataEntity.getUnionPayConactlessQpsLimit())){
            mUnionPayConactlessQpsLimit=leftPad(emvTransDataEntity.getUnionPayConactlessQpsLimit(), 12, '0');
        }
        return emvTransData;
    }

    @Override
    public int selectAidFirst(boolean enable, byte length, byte[] aid) {
        if (length < 5 || aid == null || aid.length < 5) {
            return -2;
        }
        return mEmvL2.selectAidFirst(enable, length, aid);
    }

    @Override
    public void setPureImplOptions(byte options) {
        mEmvL2.setPureImplOptions(options);
    }

    @Override
    public int setPureKernelCapab(byte[] capab) {
        if (capab == null || capab.length < 5) {
            return -2;
        }
        int ret = mEmvL2.setPureKernelCapab(capab);
        LogUtils.info("EmvService setPureKernelCapab {}",ret);
        return ret;
    }

    @Override
    public int setContactAAC() {
        int ret=mEmvL2.setContactAAC();
        LogUtils.info("EmvService setContactAAC {}",ret);
        return emvResultMapper(ret, false, false);
    }

    @Override
    public void initReader(ReaderTypeEnum readerTypeEnum) {
        mReaderTypeEnum = readerTypeEnum;
        mExternalReader = new ExternalReader();
        if (readerTypeEnum == ReaderTypeEnum.OUTER) {
            EmvL2.EmvSmartPosExternal emvSmartPosExternal = new EmvL2.EmvSmartPosExternal() {
                @Override
                public int smartPosApdu(byte[] sendApdu, int sendlen, byte[] returnApdu, int[] apduRecvLen) {
                    return mExternalReader.exchangeApdu(Arrays.copyOf(sendApdu, sendlen), returnApdu, apduRecvLen, 10 * 1000);
                }

                @Override
                public int offlinePin(byte[] bytesPin8, int nTimesLeft) {
                    return 0;
                }
            };

            EmvL2.setEmvExternalDevice(emvSmartPosExternal);
        } else {
            EmvL2.setEmvExternalDevice(null);
        }
    }

    @Override
    public int contactlessAppendPureAidIntoKernel(byte length, byte[] aid) {
        if (length < 5 || aid == null || aid.length < 5) {
            return -2;
        }
        return mEmvL2.contactlessAppendPureAidIntoKernel(length, aid);
    }

    @Override
    public void setMbContactlessCheckPpseResponse(boolean isSupport) {
        EmvL2.setMbcardCertSupport(isSupport);
    }

    @Override
    public PayWaveResultEntity getPayWaveResult() {
        byte[] result = mEmvL2.getPayWaveResult();
        byte[] tvr = new byte[5];
        byte[] tsi = new byte[2];
        if (null == result || result.length != 7) {
            return null;
        }
        LogUtils.debug("getPayWaveResult result {}",ByteUtils.byteArray2HexString(result));
        PayWaveResultEntity payWaveResultEntity = new PayWaveResultEntity();
        System.arraycopy(result, 0, tvr, 0, 5);
        System.arraycopy(result, 5, tsi, 0, 2);
        payWaveResultEntity.tvr = tvr;
        payWaveResultEntity.tsi = tsi;
        LogUtils.debug("getPayWaveResult tvr {}",ByteUtils.byteArray2HexString(payWaveResultEntity.tvr));
        LogUtils.debug("getPayWaveResult tsi {}",ByteUtils.byteArray2HexString(payWaveResultEntity.tsi));
        return payWaveResultEntity;
    }

    @Override
    public void setRupayParameter(RupayParameterEntity rupayParameter) {
        // A null parameter is ignored and the kernel keeps its current settings.
        if (rupayParameter != null) {
            mEmvL2.setRupayParameter(rupayParameter.getCardUnlockFlag(), rupayParameter.getForCertification());
        }

    }

    @Override
    public void setRupayTransType(RupayTransType transType) {
        mEmvL2.setRupayTransType(transType.getTranType());
    }

    /**
     * Decides whether a PIN request may be skipped. Only contactless runs whose tag 4F hex
     * contains a fixed substring qualify. Then a 9F27 first byte of 0x40 (offline approval) is
     * enough on its own. Otherwise the AID must match one of two further substrings, support must
     * be on, and the padded amount must not exceed the limit. Example: 000000005000 against
     * 000000010000 compares below 0 and passes.
     */
    private boolean judgeUnionPayContactlessQpsFreePwd(){
        if(!mIsRf){
            return false;
        }

        byte[] value=mEmvL2.getIccReadTLV(new byte[]{0x4F}, false);
        if (value == null) {
            return false;
        }

        LogUtils.debug("", ByteUtils.byteArray2HexString(value));
        LogUtils.debug("mTransAmount {}",mTransAmount);
        LogUtils.debug("mUnionPayConactlessQpsLimit {}",mUnionPayConactlessQpsLimit);
        LogUtils.debug("mIsSupportUnionPayConactlessQps {}",mIsSupportUnionPayConactlessQps);
        if(!ByteUtils.byteArray2HexString(value).toUpperCase().contains("")){
            return false;
        }

        byte[] tag9f27= mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9F,0x27}, false);
        if(tag9f27!=null&&tag9f27[0]==0x40){
            LogUtils.debug("offline approve, do not need cvm ");
            return true;
        }

        if ((ByteUtils.byteArray2HexString(value).toUpperCase().contains("") ||
                ByteUtils.byteArray2HexString(value).toUpperCase().contains(""))&&
                mIsSupportUnionPayConactlessQps&&mTransAmount.compareToIgnoreCase(mUnionPayConactlessQpsLimit)<=0){
            LogUtils.debug("");
            return true;
        }

        return false;
    }

    /**
     * Track-2 text for getEmvCardDataInfo. In contactless MSD mode, the AID in tag 4F picks one of
     * two kernel tags: one is read as hex, the other as ASCII with ';', '?' and '=' removed, so
     * ";1234=5678?" becomes "12345678". In other modes, or when the chosen tag is empty, it falls
     * back to tag 57 as getTk2 does.
     */
    private String getTk2Ex(){
        LogUtils.info("");

        String tk2 = null;

        if(mIsRf&&getEmvContactlessMode()==EmvModeEnum.MSD){
            byte[] aid= getTlv(new byte[]{0x4F}, EmvDataSourceEnum.FROM_KERNEL);

            if(aid!=null){
                if(ByteUtils.byteArray2HexString(aid).toUpperCase().contains("")){
                    byte[] value = getTlv(ByteUtils.hexString2ByteArray(""), EmvDataSourceEnum.FROM_KERNEL);

                    if (value != null) {
                        LogUtils.info("");
                        tk2 = ByteUtils.byteArray2HexString(value).toUpperCase();
                        if (tk2.endsWith("")) {
                            tk2 = tk2.substring(0, tk2.length() - 1);
                        }

                        return tk2;
                    }
                }else if(ByteUtils.byteArray2HexString(aid).toUpperCase().contains("")){
                    byte[] value = getTlv(ByteUtils.hexString2ByteArray(""), EmvDataSourceEnum.FROM_KERNEL);

                    if (value != null) {
                        LogUtils.info("");
                        tk2 = new String(value).toUpperCase()
                                .replace(";", "")
                                .replace("?", "")
                                .replace("=", "");
                        if (tk2.endsWith("")) {
                            tk2 = tk2.substring(0, tk2.length() - 1);
                        }

                        return tk2;
                    }
                }
            }

        }

        byte[] value = getTlv(new byte[]{0x57}, EmvDataSourceEnum.FROM_KERNEL);

        if (value != null) {
            tk2 = ByteUtils.byteArray2HexString(value).toUpperCase();
            if (tk2.endsWith("")) {
                tk2 = tk2.substring(0, tk2.length() - 1);
            }
        }

        return tk2;
    }

    @Override
    public CardInfoEntity getEmvCardDataInfo() {
        CardInfoEntity cardInfoEntity = new CardInfoEntity();
        if (mIsRf) {
            cardInfoEntity.setCardExistslot(CardSlotTypeEnum.RF);
        } else {
            cardInfoEntity.setCardExistslot(CardSlotTypeEnum.ICC1);
        }

        cardInfoEntity.setCsn(getCardSn());

        String tk2 = getTk2Ex();
        cardInfoEntity.setTk2(tk2);
        if(!isP2PE){
            cardInfoEntity.setServiceCode(TrackUtils.getServiceCode(tk2));
            cardInfoEntity.setExpiredDate(TrackUtils.getExpiredDate(tk2));
        }

        cardInfoEntity.setICC(true);

        cardInfoEntity.setCardNo(TrackUtils.getCardNo(tk2));

        return cardInfoEntity;
    }

    /**
     * A null entity is ignored. Each restriction flag that is set writes the single byte 01 to its
     * kernel tag, and a flag that is false writes nothing.
     */
    private void setPaywavePassProcessRestrict(EmvTransDataEntity transData) {
        if (transData != null) {
            if(transData.isPaywaveCashPassProcessRestrict()){
                LogUtils.info("setPaywavePassProcessRestrict Cash");
                setTlv(ByteUtils.hexString2ByteArray(""), ByteUtils.hexString2ByteArray("01"));
            }

            if(transData.isPaywaveCashBackPassProcessRestrict()){
                LogUtils.info("setPaywavePassProcessRestrict CashBack");
                setTlv(ByteUtils.hexString2ByteArray(""), ByteUtils.hexString2ByteArray("01"));
            }

        }
    }

}
