/*
 * Stand-in for the EMV level 2 kernel's EmvL2 (a native library on the real terminal): the
 * process-wide kernel object. It keeps the terminal configuration and an old and a new store of
 * AIDs and CA public keys (TLV items, saved in the application's directory), the dynamic reader
 * limits and the options it is given. A transaction talks to the card with APDUs: the chip or the
 * contactless card of the terminal stand-in, or the external reader once one is registered for
 * contactless cards. It selects the application (by the loaded AIDs, asking through onSelApp when
 * several match), asks for the amount when none is given, reads the application data, runs the
 * card's CVM, checks the limits and asks the card for a cryptogram: offline approval, decline, or
 * a request to go online, which emvProcessFlow2 completes. A listener callback waits for its
 * response, which may come on the same thread before the callback returns or later from another;
 * cancelTransaction wakes the wait and ends the flow. The kernel keeps the approved transactions
 * and electronic-cash loads of each card (its logs) and each card's electronic-cash balance.
 *
 * Parameter TLV tags: AID 9F06, floor limit 9F1B (binary), contactless floor limit DF19,
 * transaction limit DF20, CVM limit DF21 (BCD amounts); CA key RID 9F06 and index 9F22.
 * Results (contact / contactless): 1 approved online, 201/301 declined, 202/302 approved offline,
 * 203/303 go online, -209/-310 terminated, -210/-311 cancelled, -211/-312 no application,
 * -213/-314 card not answering, -214/-315 over the contactless transaction limit.
 * It also keeps the offline PIN cipher an external PIN pad hands over, with the pad's random.
 */
package com.dorvovan.libpboc;

import android.util.Log;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.obmelio.ddiinterface.Ddi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EmvL2 {

    /** The kernel's requests during a flow, made on the flow's thread. */
    public interface OnEmvL2Listener {
        void onRequestAmount();

        void onSelApp(AppInfo appInfo);

        void onAfterFinalSelectedApp();

        void onConfirmEcSwitch();

        void onConfirmCardNo(ConfirmCardNoInfo cardInfo);

        void onCardHolderInputPin(InputPwdInfo inputPwdInfo);

        void onCertVerify(CerInfo cerInfo);

        void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo);

        void onRemoveCard();

        void onPrompt(int prompt);
    }

    /** A contactless reader outside the terminal: APDU exchange (0 = success) and offline PIN. */
    public interface EmvSmartPosExternal {
        int smartPosApdu(byte[] sendApdu, int sendlen, byte[] returnApdu, int[] apduRecvLen);

        int offlinePin(byte[] bytesPin8, int nTimesLeft);
    }

    private static final String TAG = "EmvL2";
    private static final EmvL2 INSTANCE = new EmvL2();
    private static volatile EmvSmartPosExternal sExternalDevice;
    private static volatile boolean sCheckPpse;

    private static final int GO_ON = Integer.MIN_VALUE;
    private static final Object NONE = new Object();
    private static final String LOG_FORMAT = "9A039F21039F02069F03069F1A025F2A029F4E149C019F3602";
    private static final String LOAD_LOG_FORMAT = "9A039F21039F1A029F4E149F3602";
    private static final String[] SCHEME_RIDS = {"A000000333", "A000000003", "A000000004", "A000000025",
            "A000000152", "A000000065"};

    private byte[] mOfflinePinRandom;
    private byte[] mOfflinePinCipher;

    // parameters
    private String mDir;
    private final Map<String, byte[]> mTerm = new LinkedHashMap<>();
    private final Map<String, Map<String, byte[]>> mStores = new HashMap<>();
    private final Map<Integer, DynamicReaderLimit[]> mDrl = new HashMap<>();
    private byte[] mPreferredAid;
    private final List<byte[]> mPureAids = new ArrayList<>();
    private byte mPureOptions;
    private byte[] mPureCapab;
    private boolean mRupayUnlock;
    private boolean mRupayCertification;
    private byte mRupayTransType = -1;
    private boolean mContactAac;
    private boolean mDebug;

    // the cards' logs and electronic-cash balances, by card number
    private final List<String[]> mLog = new ArrayList<>();
    private final List<String[]> mLoadLog = new ArrayList<>();
    private final Map<String, Long> mBalances = new HashMap<>();

    // the transaction
    private final Object mLock = new Object();
    private Object mResponse = NONE;
    private volatile boolean mCancelled;
    private OnEmvL2Listener mListener;
    private EmvTransData mTrans;
    private boolean mRf;
    private boolean mOnline;
    private boolean mEc;
    private final Map<String, byte[]> mCard = new HashMap<>();
    private final Map<String, byte[]> mData = new HashMap<>();
    private final Map<String, byte[]> mUserTags = new HashMap<>();
    private byte[] mTvr = new byte[5];
    private byte[] mTsi = new byte[2];
    private boolean mSignNeed;
    private int mQpbocErr;
    private int mMode;
    private byte[] mPayWaveResult;

    private EmvL2() {
    }

    public static EmvL2 getInstance() {
        return INSTANCE;
    }

    public static void setEmvExternalDevice(EmvSmartPosExternal device) {
        sExternalDevice = device;
    }

    /** Contactless: the card must answer the PPSE selection before its applications are tried. */
    public static void setMbcardCertSupport(boolean support) {
        sCheckPpse = support;
    }

    public synchronized void setEmvOfflineCipher(byte[] rand, byte[] cipher) {
        mOfflinePinRandom = rand == null ? null : rand.clone();
        mOfflinePinCipher = cipher == null ? null : cipher.clone();
    }

    public int init() {
        mCancelled = false;
        mCard.clear();
        mData.clear();
        return 1;
    }

    /** Binds the parameter stores to this directory, loading what was saved there. */
    public synchronized void setAppId(String dirPath) {
        mDir = dirPath;
        new File(dirPath).mkdirs();
        mTerm.clear();
        byte[] term = load("term").get("term");
        if (term != null) {
            parse(term, 0, term.length, mTerm);
        }
        mStores.clear();
        for (String name : new String[]{"aid", "capk", "aid.new", "capk.new"}) {
            mStores.put(name, load(name));
        }
    }

    public void initUserSetTag() {
        mUserTags.clear();
    }

    // ---- parameters

    public synchronized int setTerminalAttribute(byte[] tlv, int len) {
        Map<String, byte[]> items = new LinkedHashMap<>();
        if (!parse(tlv, 0, len, items)) {
            return 0;
        }
        mTerm.putAll(items);
        Map<String, byte[]> file = new LinkedHashMap<>();
        file.put("term", join(mTerm));
        save("term", file);
        return 1;
    }

    public int setAid(byte[] tlv, int len) {
        return put("aid", tlv, len, false);
    }

    public int setCapk(byte[] tlv, int len) {
        return put("capk", tlv, len, true);
    }

    public int newSetAid(byte[] tlv, int len) {
        return put("aid.new", tlv, len, false);
    }

    public int newSetCapk(byte[] tlv, int len) {
        return put("capk.new", tlv, len, true);
    }

    public void delAllAid() {
        clear("aid");
    }

    public void delAllCapk() {
        clear("capk");
    }

    public void newDelAllAid() {
        clear("aid.new");
    }

    public void newDelAllCapk() {
        clear("capk.new");
    }

    public int delOneAid(byte[] aid, int len) {
        return remove("aid", hex(Arrays.copyOf(aid, len)));
    }

    public int newDelOneAid(byte[] aid, int len) {
        return remove("aid.new", hex(Arrays.copyOf(aid, len)));
    }

    public int delOneCapk(byte[] rid, int idx) {
        return remove("capk", hex(rid) + String.format(Locale.ENGLISH, "%02X", idx & 0xFF));
    }

    public int newDelOneCapk(byte[] rid, int idx) {
        return remove("capk.new", hex(rid) + String.format(Locale.ENGLISH, "%02X", idx & 0xFF));
    }

    public synchronized int getAidNum() {
        return store("aid").size();
    }

    public synchronized int getCapkNum() {
        return store("capk").size();
    }

    public synchronized int newGetAidNum() {
        return store("aid.new").size();
    }

    public synchronized int newGetCapkNum() {
        return store("capk.new").size();
    }

    public synchronized List<byte[]> getAidList() {
        return new ArrayList<>(store("aid").values());
    }

    public synchronized List<byte[]> getCapkList() {
        return new ArrayList<>(store("capk").values());
    }

    public synchronized List<byte[]> newGetAidList() {
        return new ArrayList<>(store("aid.new").values());
    }

    public synchronized List<byte[]> newGetCapkList() {
        return new ArrayList<>(store("capk.new").values());
    }

    /** kernelSel 1: PayWave, 2: ExpressPay. */
    public synchronized int setDrl(DynamicReaderLimit[] items, int kernelSel) {
        if (items == null || (kernelSel != 1 && kernelSel != 2)) {
            return 0;
        }
        mDrl.put(kernelSel, items.clone());
        return 1;
    }

    public int selectAidFirst(boolean enable, byte length, byte[] aid) {
        mPreferredAid = enable ? Arrays.copyOf(aid, length) : null;
        return 1;
    }

    public void setPureImplOptions(byte options) {
        mPureOptions = options;
    }

    public int setPureKernelCapab(byte[] capab) {
        mPureCapab = capab.clone();
        return 1;
    }

    public int contactlessAppendPureAidIntoKernel(byte length, byte[] aid) {
        mPureAids.add(Arrays.copyOf(aid, length));
        return 1;
    }

    /** The next contact transaction asks the card for a decline (AAC) in its first cryptogram. */
    public int setContactAAC() {
        mContactAac = true;
        return 1;
    }

    public void setRupayParameter(boolean cardUnlockFlag, boolean forCertification) {
        mRupayUnlock = cardUnlockFlag;
        mRupayCertification = forCertification;
    }

    public void setRupayTransType(byte transType) {
        mRupayTransType = transType;
    }

    public void emvDebugLog(boolean enable) {
        mDebug = enable;
    }

    // ---- data

    /** A tag of the card (fromCard) or of the transaction: set by the caller, computed, or the card's. */
    public byte[] getIccReadTLV(byte[] tag, boolean fromCard) {
        String key = hex(tag);
        if (fromCard) {
            return mCard.get(key);
        }
        if (mUserTags.containsKey(key)) {
            return mUserTags.get(key);
        }
        if ("95".equals(key)) {
            return mTvr.clone();
        }
        if ("9B".equals(key)) {
            return mTsi.clone();
        }
        byte[] value = mData.get(key);
        return value != null ? value : mCard.containsKey(key) ? mCard.get(key) : mTerm.get(key);
    }

    public int setIccConfigTLV(byte[] tag, byte[] value, int len) {
        mUserTags.put(hex(tag), Arrays.copyOf(value, len));
        return 1;
    }

    public int getQPBOCErrCode() {
        return mQpbocErr;
    }

    /** 0 EMV mode, 1 magnetic-stripe mode (a contactless card whose AIP does not offer EMV mode). */
    public int getEmvContectLessMode() {
        return mMode;
    }

    public boolean getSignNeed() {
        return mSignNeed;
    }

    /** TVR and TSI of the last contactless transaction with a PayWave card. */
    public byte[] getPayWaveResult() {
        return mPayWaveResult;
    }

    public List<byte[]> readEcLog(boolean isRf, byte[] logFormatOut) {
        return readLog(mLog, LOG_FORMAT, logFormatOut);
    }

    public List<byte[]> readEcLoadLog(boolean isRf, byte[] logFormatOut) {
        return readLog(mLoadLog, LOAD_LOG_FORMAT, logFormatOut);
    }

    public synchronized void clearLog() {
        mLog.clear();
        mLoadLog.clear();
    }

    // ---- responses to the listener's requests

    public void onSetRequestAmountResponse(String amount) {
        answer(amount);
    }

    public void onSetSelAppResponse(int index) {
        answer(index);
    }

    public void onSetAfterFinalSelectedAppResponse(boolean success) {
        answer(success);
    }

    public void onSetConfirmEcSwitchResponse(boolean confirm) {
        answer(confirm);
    }

    public void onSetConfirmCardNoResponse(boolean confirm) {
        answer(confirm);
    }

    public void onSetPinInputResponse(boolean confirm, boolean bypass) {
        answer(new boolean[]{confirm, bypass});
    }

    public void onSetCertVerifyResponse(boolean verified) {
        answer(verified);
    }

    public void onSetReadCardAgainResponse(boolean success) {
        answer(success);
    }

    public void onSetRemoveCardResponse() {
        answer(Boolean.TRUE);
    }

    public void onSetPromptResponse(boolean confirm) {
        answer(confirm);
    }

    public void cancelTransaction() {
        synchronized (mLock) {
            mCancelled = true;
            mLock.notifyAll();
        }
    }

    // ---- the flow

    /** Runs a transaction (procType 0-2), an electronic-cash balance read (3) or a log read (4). */
    public int emvProcessFlow1(EmvTransData data, OnEmvL2Listener listener) {
        mListener = listener;
        mTrans = data;
        mRf = data.channelType == 1;
        mCancelled = false;
        mOnline = false;
        mEc = false;
        mSignNeed = false;
        mQpbocErr = 0;
        mMode = 0;
        mTvr = new byte[5];
        mTsi = new byte[2];
        boolean again = false;
        while (true) {
            mCard.clear();
            mData.clear();
            int ret = flow(data);
            if (ret != code(-213, -314) || !mRf || again || mCancelled || mData.get("9F06") == null) {
                return ret;
            }
            // the contactless card left the field after its application was selected
            again = true;
            Object ok = ask(() -> mListener.onReadCardAgain(new ReadCardAgainInfo((byte) 0)));
            if (!Boolean.TRUE.equals(ok)) {
                return mCancelled ? code(-210, -311) : ret;
            }
        }
    }

    private int flow(EmvTransData d) {
        if (mRf && sCheckPpse) {
            byte[] r = transmit(apdu("00A40400", "325041592E5359532E4444463031"));
            if (r == null) {
                return code(-213, -314);
            }
            if (sw(r) != 0x9000) {
                return code(-209, -310);
            }
        }
        int ret = select(d);
        if (ret != GO_ON) {
            return ret;
        }
        if (!Boolean.TRUE.equals(ask(() -> mListener.onAfterFinalSelectedApp()))) {
            return mCancelled ? code(-210, -311) : code(-209, -310);
        }
        fillTransaction(d);
        if (d.procType <= 2 && mData.get("9F02") == null) {
            Object amount = ask(() -> mListener.onRequestAmount());
            if (!(amount instanceof String) || mCancelled) {
                return code(-210, -311);
            }
            mData.put("9F02", bcd(digits((String) amount), 6));
        }
        ret = readApplicationData();
        if (ret != GO_ON) {
            return ret;
        }
        if (d.procType == 3) {
            for (String tag : new String[]{"9F79", "9F51", "DF79", "DF71"}) {
                byte[] r = transmit(apdu("80CA" + tag, null));
                Map<String, byte[]> items = new HashMap<>();
                if (r != null && sw(r) == 0x9000 && parse(r, 0, r.length - 2, items) && items.containsKey(tag)) {
                    mData.put(tag, items.get(tag));
                }
            }
            if (mBalances.containsKey(pan())) {
                mData.put("9F79", bcd(String.valueOf(mBalances.get(pan())), 6));
            }
            return 1;
        }
        if (d.procType == 4) {
            return 1;
        }
        if ("true".equals(Ddi.sim("emv.confirm.cardno"))
                && !Boolean.TRUE.equals(ask(() -> mListener.onConfirmCardNo(new ConfirmCardNoInfo(pan()))))) {
            return code(-210, -311);
        }
        ret = riskAndCvm(d);
        if (ret != GO_ON) {
            return ret;
        }
        return generateAc(d);
    }

    /** Selects the application: the loaded AIDs the card answers, asking when several do. */
    private int select(EmvTransData d) {
        List<byte[]> aids = new ArrayList<>();
        synchronized (this) {
            for (String name : new String[]{"aid", "aid.new"}) {
                for (byte[] tlv : store(name).values()) {
                    aids.add(value(tlv, "9F06"));
                }
            }
            if (mRf) {
                aids.addAll(mPureAids);
            }
        }
        List<CandidateAppInfo> candidates = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<Map<String, byte[]>> fcis = new ArrayList<>();
        for (byte[] aid : aids) {
            if (!acceptedScheme(d, hex(aid)) || contains(candidates, aid)) {
                continue;
            }
            byte[] r = transmit(apdu("00A40400", hex(aid)));
            if (r == null) {
                return code(-213, -314);
            }
            Map<String, byte[]> fci = new HashMap<>();
            if (sw(r) != 0x9000 || !parse(r, 0, r.length - 2, fci)) {
                continue;
            }
            byte[] priority = fci.get("87");
            byte[] icti = fci.get("9F11");
            CandidateAppInfo candidate = new CandidateAppInfo(aid, icti == null ? 0 : icti[0], fci.get("5F2D"),
                    priority == null ? 0 : priority[0], fci.get("9F12"));
            if (mPreferredAid != null && Arrays.equals(aid, mPreferredAid)) {
                candidates.clear();
                names.clear();
                fcis.clear();
            }
            candidates.add(candidate);
            byte[] label = fci.get("9F12") != null ? fci.get("9F12") : fci.get("50");
            names.add(label == null ? hex(aid) : new String(label, StandardCharsets.ISO_8859_1));
            fcis.add(fci);
            if (mPreferredAid != null && Arrays.equals(aid, mPreferredAid)) {
                break;
            }
        }
        if (candidates.isEmpty()) {
            mQpbocErr = 4;
            return code(-211, -312);
        }
        int index = 0;
        boolean first = true;
        while (candidates.size() > 1) {
            final boolean firstSelect = first;
            Object chosen = ask(() -> mListener.onSelApp(new AppInfo(candidates, names, firstSelect)));
            if (!(chosen instanceof Integer) || mCancelled || (Integer) chosen < 0) {
                return code(-210, -311);
            }
            index = (Integer) chosen;
            if (index < candidates.size()) {
                break;
            }
            ask(() -> mListener.onPrompt(0));
            first = false;
        }
        byte[] aid = candidates.get(index).getAid();
        byte[] r = transmit(apdu("00A40400", hex(aid)));
        if (r == null) {
            return code(-213, -314);
        }
        mCard.putAll(fcis.get(index));
        mData.put("9F06", aid);
        mData.put("4F", aid);
        mData.put("84", fcis.get(index).containsKey("84") ? fcis.get(index).get("84") : aid);
        return GO_ON;
    }

    /** The transaction's own data elements, from the caller's data and the terminal configuration. */
    private void fillTransaction(EmvTransData d) {
        Date now = new Date();
        if (d.transAmt != null) {
            mData.put("9F02", bcd(new String(d.transAmt, StandardCharsets.US_ASCII), 6));
        }
        mData.put("9F03", bcd(d.cashbackAmt == null ? "0" : new String(d.cashbackAmt, StandardCharsets.US_ASCII), 6));
        mData.put("9A", d.transDate != null ? d.transDate : bcd(new SimpleDateFormat("yyMMdd", Locale.ENGLISH).format(now), 3));
        mData.put("9F21", d.transTime != null ? d.transTime : bcd(new SimpleDateFormat("HHmmss", Locale.ENGLISH).format(now), 3));
        boolean rupay = hex(mData.get("9F06")).startsWith("A000000524") && mRupayTransType >= 0;
        mData.put("9C", new byte[]{rupay ? mRupayTransType : d.b9C});
        byte[] unpredictable = new byte[4];
        new SecureRandom().nextBytes(unpredictable);
        mData.put("9F37", unpredictable);
        putIf("9F41", d.traceNo);
        putIf("9F16", d.merId);
        putIf("9F1C", d.termId);
        putIf("9F4E", d.merName);
        mData.put("9F1A", term("9F1A", "0156"));
        mData.put("5F2A", term("5F2A", "0156"));
        mData.put("9F35", term("9F35", "22"));
        mData.put("9F66", term("9F66", "36000000"));
        boolean pure = false;
        for (byte[] aid : mPureAids) {
            pure |= Arrays.equals(aid, mData.get("9F06"));
        }
        mData.put("9F33", pure && mPureCapab != null ? mPureCapab : term("9F33", "E0F8C8"));
    }

    /** GET PROCESSING OPTIONS, then the records the card's AFL names. */
    private int readApplicationData() {
        byte[] pdol = mCard.get("9F38");
        byte[] pdolData = pdol == null ? new byte[0] : dol(pdol);
        byte[] r = transmit(apdu("80A80000", "83" + String.format(Locale.ENGLISH, "%02X", pdolData.length) + hex(pdolData)));
        if (r == null) {
            return code(-213, -314);
        }
        Map<String, byte[]> gpo = new HashMap<>();
        if (sw(r) != 0x9000 || !parse(r, 0, r.length - 2, gpo)) {
            return code(-209, -310);
        }
        byte[] aip;
        byte[] afl;
        if (gpo.containsKey("80")) {
            byte[] v = gpo.get("80");
            aip = Arrays.copyOf(v, 2);
            afl = Arrays.copyOfRange(v, 2, v.length);
        } else {
            aip = gpo.get("82");
            afl = gpo.get("94");
            mCard.putAll(gpo);
        }
        if (aip == null || afl == null) {
            return code(-209, -310);
        }
        mCard.put("82", aip);
        mCard.put("94", afl);
        mMode = mRf && (aip[1] & 0x80) == 0 ? 1 : 0;
        for (int i = 0; i + 3 < afl.length; i += 4) {
            int sfi = (afl[i] & 0xF8) >> 3;
            for (int rec = afl[i + 1] & 0xFF; rec <= (afl[i + 2] & 0xFF); rec++) {
                r = transmit(new byte[]{0x00, (byte) 0xB2, (byte) rec, (byte) ((sfi << 3) | 4), 0x00});
                if (r == null) {
                    return code(-213, -314);
                }
                if (sw(r) != 0x9000 || r[0] != 0x70 || !parse(r, 0, r.length - 2, mCard)) {
                    return code(-209, -310);
                }
            }
        }
        return mCard.containsKey("5A") || mCard.containsKey("57") ? GO_ON : code(-209, -310);
    }

    /** Expiry, limits (dynamic reader limits for PayWave and ExpressPay), electronic cash and the CVM. */
    private int riskAndCvm(EmvTransData d) {
        long amount = Long.parseLong(hex(mData.get("9F02")));
        byte[] expiry = mCard.get("5F24");
        if (expiry != null && hex(expiry).compareTo(hex(mData.get("9A"))) < 0) {
            mTvr[1] |= 0x40;
            mQpbocErr = mRf ? 2 : mQpbocErr;
        }
        byte[] aidTlv = aidParameters();
        long floor = aidTlv == null || value(aidTlv, "9F1B") == null ? 0 : Long.parseLong(hex(value(aidTlv, "9F1B")), 16);
        long transLimit = limit(aidTlv, "DF20");
        long cvmLimit = limit(aidTlv, "DF21");
        if (mRf) {
            floor = limit(aidTlv, "DF19") == Long.MAX_VALUE ? floor : limit(aidTlv, "DF19");
            DynamicReaderLimit drl = drl();
            if (drl != null) {
                transLimit = (drl.paywaveRCP[0] & 0x10) != 0 ? Long.parseLong(hex(drl.paywaveTransLimit)) : transLimit;
                cvmLimit = (drl.paywaveRCP[0] & 0x08) != 0 ? Long.parseLong(hex(drl.paywaveCVMLimit)) : cvmLimit;
                floor = (drl.paywaveRCP[0] & 0x04) != 0 ? Long.parseLong(hex(drl.paywaveFloorLimit)) : floor;
            }
            if (amount > transLimit) {
                mQpbocErr = 1;
                return code(-214, -315);
            }
        }
        if (amount > floor) {
            mTvr[3] |= (byte) 0x80;
        }
        mTsi[0] |= 0x08;
        if (!mRf && d.isSupportEC == 1 && d.procType == 0 && !load(d)) {
            Long balance = balance();
            if (balance != null && amount <= balance) {
                mEc = d.isDefaultEC == 1 || Boolean.TRUE.equals(ask(() -> mListener.onConfirmEcSwitch()));
                if (mCancelled) {
                    return code(-210, -311);
                }
            }
        }
        if (mRf) {
            return amount > cvmLimit ? cvm(d, 0x02, 0x00) : GO_ON;
        }
        byte[] list = mCard.get("8E");
        if (list == null || list.length < 10) {
            return GO_ON;
        }
        long x = Long.parseLong(hex(Arrays.copyOf(list, 4)), 16);
        long y = Long.parseLong(hex(Arrays.copyOfRange(list, 4, 8)), 16);
        for (int i = 8; i + 1 < list.length; i += 2) {
            int cond = list[i + 1] & 0xFF;
            boolean applies = cond == 0x00 || cond == 0x02 || cond == 0x03 || cond == 0x05
                    || ((cond == 0x01 || cond == 0x04) && d.b9C == 0x01)
                    || (cond == 0x06 && amount < x) || (cond == 0x07 && amount > x)
                    || (cond == 0x08 && amount < y) || (cond == 0x09 && amount > y);
            if (applies) {
                return cvm(d, list[i] & 0x3F, cond);
            }
        }
        return GO_ON;
    }

    /** Cardholder verification by the method code of the CVM rule that applies. */
    private int cvm(EmvTransData d, int method, int cond) {
        mTsi[0] |= 0x40;
        int result = 2;
        switch (method) {
            case 0x01:
            case 0x03:
            case 0x04:
            case 0x05:
                result = offlinePin();
                mSignNeed = method == 0x03 || method == 0x05;
                break;
            case 0x02: {
                Object r = ask(() -> mListener.onCardHolderInputPin(new InputPwdInfo(0, 0)));
                if (!(r instanceof boolean[]) || !((boolean[]) r)[0] || mCancelled) {
                    return code(-210, -311);
                }
                if (((boolean[]) r)[1]) {
                    mTvr[2] |= 0x08;
                    result = 1;
                } else {
                    mTvr[2] |= 0x04;
                    mOnline = true;
                    result = 0;
                }
                break;
            }
            case 0x1E:
                mSignNeed = true;
                result = 0;
                break;
            case 0x20: {
                byte[] type = mCard.get("9F62");
                byte[] number = mCard.get("9F61");
                Object r = ask(() -> mListener.onCertVerify(new CerInfo(type == null ? "" : hex(type),
                        number == null ? "" : new String(number, StandardCharsets.ISO_8859_1))));
                if (mCancelled) {
                    return code(-210, -311);
                }
                if (!Boolean.TRUE.equals(r)) {
                    mTvr[2] |= (byte) 0x80;
                    result = 1;
                }
                break;
            }
            default:
                break;
        }
        if (result < 0) {
            return result;
        }
        mData.put("9F34", new byte[]{(byte) method, (byte) cond, (byte) result});
        return GO_ON;
    }

    /**
     * Offline PIN: the PIN typed on the terminal ("pin" in the sim file) verified by the card; 2
     * verified, 1 not, or an error code.
     */
    private int offlinePin() {
        byte[] r = transmit(apdu("80CA9F17", null));
        int tries = r != null && sw(r) == 0x9000 && r.length > 5 ? r[3] & 0xFF : 3;
        while (true) {
            final int left = tries;
            Object answer = ask(() -> mListener.onCardHolderInputPin(new InputPwdInfo(1, left)));
            if (!(answer instanceof boolean[]) || !((boolean[]) answer)[0] || mCancelled) {
                return code(-210, -311);
            }
            if (((boolean[]) answer)[1]) {
                mTvr[2] |= 0x08;
                return 1;
            }
            String pin = Ddi.sim("pin");
            String block = String.format(Locale.ENGLISH, "2%X%s", pin == null ? 0 : pin.length(), pin == null ? "" : pin);
            byte[] pinBlock = ByteUtils.hexString2ByteArray((block + "FFFFFFFFFFFFFFFF").substring(0, 16));
            if (mRf && sExternalDevice != null) {
                return sExternalDevice.offlinePin(pinBlock, tries) == 0 ? 2 : 1;
            }
            r = transmit(apdu("00200080", hex(pinBlock)));
            if (r == null) {
                return code(-213, -314);
            }
            int sw = sw(r);
            if (sw == 0x9000) {
                ask(() -> mListener.onPrompt(2));
                return 2;
            }
            if ((sw & 0xFFF0) == 0x63C0 && (sw & 0x0F) > 0) {
                ask(() -> mListener.onPrompt(3));
                tries = sw & 0x0F;
                continue;
            }
            mTvr[2] |= 0x20;
            ask(() -> mListener.onPrompt(1));
            return 1;
        }
    }

    /** First GENERATE AC: TC asked for offline, ARQC for online, AAC when set to decline. */
    private int generateAc(EmvTransData d) {
        boolean online = !mEc && (mOnline || d.isForceOnline == 1 || (mTvr[3] & 0x80) != 0);
        int p1 = !mRf && mContactAac ? 0x00 : online ? 0x80 : 0x40;
        mContactAac = mRf && mContactAac;
        int cid = cryptogram(p1);
        if (cid < 0) {
            return cid;
        }
        if (mRf) {
            mPayWaveResult = hex(mData.get("9F06")).startsWith("A000000003") ? concat(mTvr, mTsi) : null;
            ask(() -> mListener.onRemoveCard());
        }
        if (cid == 0x40) {
            approved(d);
            return code(202, 302);
        }
        if (cid == 0x80) {
            return code(203, 303);
        }
        mQpbocErr = mRf ? 3 : mQpbocErr;
        return code(201, 301);
    }

    /** Completes an online transaction: issuer authentication, issuer scripts, second GENERATE AC. */
    public int emvProcessFlow2(byte onlineApproved, byte[] respCodeAscii, byte[] authCodeAscii, byte[] iccField55) {
        if (mTrans == null || mCard.get("9F27") == null || (mCard.get("9F27")[0] & 0xC0) != 0x80) {
            return -1;
        }
        if (respCodeAscii != null) {
            mData.put("8A", respCodeAscii);
        }
        if (authCodeAscii != null) {
            mData.put("89", authCodeAscii);
        }
        ByteArrayOutputStream scriptResults = new ByteArrayOutputStream();
        if (iccField55 != null) {
            Map<String, byte[]> items = new HashMap<>();
            parse(iccField55, 0, iccField55.length, items);
            byte[] issuerAuth = items.get("91");
            if (issuerAuth != null) {
                byte[] r = transmit(apdu("00820000", hex(issuerAuth)));
                if (r == null) {
                    return code(-213, -314);
                }
                mTsi[0] |= 0x10;
                if (sw(r) != 0x9000) {
                    mTvr[4] |= 0x40;
                }
            }
            for (String template : new String[]{"71", "72"}) {
                List<String> scripts = TlvUtils.decodingTLV(hex(iccField55), template);
                for (String script : scripts) {
                    runScript(ByteUtils.hexString2ByteArray(script), scriptResults);
                }
            }
        }
        if (scriptResults.size() > 0) {
            mData.put("DF31", scriptResults.toByteArray());
        }
        int cid = cryptogram(onlineApproved == 1 ? 0x40 : 0x00);
        if (cid < 0) {
            return cid;
        }
        if (cid == 0x40 && onlineApproved == 1) {
            approved(mTrans);
            return 1;
        }
        return code(201, 301);
    }

    private void runScript(byte[] script, ByteArrayOutputStream results) {
        Map<String, byte[]> items = new HashMap<>();
        parse(script, 0, script.length, items);
        byte[] id = items.get("9F18") == null ? new byte[4] : items.get("9F18");
        int result = 0x20;
        int seq = 0;
        for (String command : TlvUtils.decodingTLV(hex(script), "86")) {
            seq++;
            byte[] r = transmit(ByteUtils.hexString2ByteArray(command));
            if (r == null || (sw(r) != 0x9000 && (sw(r) & 0xFF00) != 0x6200 && (sw(r) & 0xFF00) != 0x6300)) {
                result = 0x10 | Math.min(seq, 0x0F);
                mTvr[4] |= mTrans.procType == 0 ? 0x20 : 0x10;
                break;
            }
        }
        mTsi[0] |= 0x04;
        results.write(result);
        results.write(id, 0, Math.min(4, id.length));
    }

    /** GENERATE AC with the CDOL data; the card's cryptogram information (CID type bits) or an error code. */
    private int cryptogram(int p1) {
        byte[] cdol = mCard.get(p1 == 0x80 || mCard.get("9F27") == null ? "8C" : "8D");
        byte[] data = dol(cdol == null ? mCard.getOrDefault("8C", new byte[0]) : cdol);
        byte[] r = transmit(apdu(String.format(Locale.ENGLISH, "80AE%02X00", p1), hex(data)));
        if (r == null) {
            return code(-213, -314);
        }
        Map<String, byte[]> items = new HashMap<>();
        if (sw(r) != 0x9000 || !parse(r, 0, r.length - 2, items)) {
            return code(-209, -310);
        }
        if (items.containsKey("80") && items.get("80").length >= 11) {
            byte[] v = items.get("80");
            items.put("9F27", Arrays.copyOf(v, 1));
            items.put("9F36", Arrays.copyOfRange(v, 1, 3));
            items.put("9F26", Arrays.copyOfRange(v, 3, 11));
            items.put("9F10", Arrays.copyOfRange(v, 11, v.length));
        }
        if (items.get("9F27") == null) {
            return code(-209, -310);
        }
        mCard.putAll(items);
        mTsi[0] |= 0x20;
        return items.get("9F27")[0] & 0xC0;
    }

    /** Logs an approved transaction on the card's log and moves its electronic-cash balance. */
    private synchronized void approved(EmvTransData d) {
        String pan = pan();
        long amount = Long.parseLong(hex(mData.get("9F02")));
        Long balance = load(d) || mEc ? balance() : null;
        if (load(d) && d.isSupportEC == 1) {
            long before = balance == null ? 0 : balance;
            mBalances.put(pan, before + amount);
            mLoadLog.add(new String[]{pan, "9F79" + hex(bcd(String.valueOf(before), 6))
                    + hex(bcd(String.valueOf(before + amount), 6)) + hex(dolValues(LOAD_LOG_FORMAT))});
            return;
        }
        if (mEc && balance != null) {
            mBalances.put(pan, balance - amount);
        }
        mLog.add(new String[]{pan, hex(dolValues(LOG_FORMAT))});
    }

    private static boolean load(EmvTransData d) {
        return d.b9C == 0x60 || d.b9C == 0x62 || d.b9C == 0x63;
    }

    /** The card's electronic-cash balance: as the kernel moved it, else as the card tells (9F79). */
    private Long balance() {
        Long balance = mBalances.get(pan());
        if (balance == null) {
            byte[] r = transmit(apdu("80CA9F79", null));
            if (r != null && sw(r) == 0x9000 && r.length > 5) {
                balance = Long.parseLong(hex(Arrays.copyOfRange(r, 3, r.length - 2)));
            }
        }
        return balance;
    }

    private synchronized List<byte[]> readLog(List<String[]> log, String format, byte[] formatOut) {
        byte[] dol = ByteUtils.hexString2ByteArray(format);
        System.arraycopy(dol, 0, formatOut, 0, Math.min(dol.length, formatOut.length));
        List<byte[]> records = new ArrayList<>();
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i)[0].equals(pan())) {
                records.add(ByteUtils.hexString2ByteArray(log.get(i)[1]));
            }
        }
        return records;
    }

    // ---- waiting for the listener

    private Object ask(Runnable request) {
        synchronized (mLock) {
            mResponse = NONE;
        }
        if (mCancelled) {
            return null;
        }
        request.run();
        synchronized (mLock) {
            while (mResponse == NONE && !mCancelled) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            Object response = mResponse == NONE ? null : mResponse;
            mResponse = NONE;
            return response;
        }
    }

    private void answer(Object response) {
        synchronized (mLock) {
            mResponse = response;
            mLock.notifyAll();
        }
    }

    // ---- the card

    private byte[] transmit(byte[] cmd) {
        byte[] resp = new byte[512];
        int[] len = new int[1];
        EmvSmartPosExternal external = sExternalDevice;
        int ret;
        if (mRf && external != null) {
            ret = external.smartPosApdu(cmd, cmd.length, resp, len);
        } else if (mRf) {
            ret = Ddi.ddi_rf_exchange_apdu(cmd, cmd.length, resp, len);
        } else {
            ret = Ddi.ddi_iccpsam_exchange_apdu(0, cmd, cmd.length, resp, len);
        }
        if (mDebug) {
            Log.d(TAG, "C-APDU " + hex(cmd) + " R-APDU " + (ret == 0 ? hex(Arrays.copyOf(resp, len[0])) : "error " + ret));
        }
        if (ret != 0 || len[0] < 2) {
            LogUtils.debug("card does not answer {}", hex(cmd));
            return null;
        }
        return Arrays.copyOf(resp, len[0]);
    }

    private static byte[] apdu(String header, String data) {
        String lc = data == null ? "" : String.format(Locale.ENGLISH, "%02X", data.length() / 2) + data;
        return ByteUtils.hexString2ByteArray(header + lc + "00");
    }

    private static int sw(byte[] r) {
        return ((r[r.length - 2] & 0xFF) << 8) | (r[r.length - 1] & 0xFF);
    }

    // ---- data objects

    /** The data of a DOL from the transaction's values; a numeric value is right-aligned. */
    private byte[] dol(byte[] list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < list.length) {
            int start = i;
            if ((list[i++] & 0x1F) == 0x1F) {
                while (i < list.length && (list[i++] & 0x80) != 0) {
                    // subsequent tag bytes
                }
            }
            if (i >= list.length) {
                break;
            }
            String tag = hex(Arrays.copyOfRange(list, start, i));
            byte[] field = new byte[list[i++] & 0xFF];
            byte[] v = getIccReadTLV(ByteUtils.hexString2ByteArray(tag), false);
            if (v != null) {
                boolean numeric = Arrays.asList("9F02", "9F03", "9F1A", "5F2A", "9A", "9F21", "9C", "9F41").contains(tag);
                int n = Math.min(v.length, field.length);
                if (numeric) {
                    System.arraycopy(v, v.length - n, field, field.length - n, n);
                } else {
                    System.arraycopy(v, 0, field, 0, n);
                }
            }
            out.write(field, 0, field.length);
        }
        return out.toByteArray();
    }

    private byte[] dolValues(String format) {
        return dol(ByteUtils.hexString2ByteArray(format));
    }

    /** BER-TLV items into the map by hex tag; constructed items are also searched inside. */
    private static boolean parse(byte[] b, int off, int end, Map<String, byte[]> into) {
        while (off < end) {
            if (b[off] == 0x00 || b[off] == (byte) 0xFF) {
                off++;
                continue;
            }
            int start = off;
            boolean constructed = (b[off] & 0x20) != 0;
            if ((b[off++] & 0x1F) == 0x1F) {
                while (off < end && (b[off++] & 0x80) != 0) {
                    // subsequent tag bytes
                }
            }
            if (off >= end) {
                return false;
            }
            String tag = hex(Arrays.copyOfRange(b, start, off));
            int len = b[off++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n; k++) {
                    if (off >= end) {
                        return false;
                    }
                    len = (len << 8) | (b[off++] & 0xFF);
                }
            }
            if (off + len > end) {
                return false;
            }
            into.put(tag, Arrays.copyOfRange(b, off, off + len));
            if (constructed && !parse(b, off, off + len, into)) {
                return false;
            }
            off += len;
        }
        return true;
    }

    private static byte[] value(byte[] tlv, String tag) {
        Map<String, byte[]> items = new HashMap<>();
        parse(tlv, 0, tlv.length, items);
        return items.get(tag);
    }

    private String pan() {
        byte[] pan = mCard.get("5A");
        if (pan == null && mCard.get("57") != null) {
            String track = hex(mCard.get("57"));
            return track.substring(0, Math.max(track.indexOf('D'), 0));
        }
        return pan == null ? "" : hex(pan).replace("F", "");
    }

    private synchronized byte[] aidParameters() {
        String aid = hex(mData.get("9F06"));
        for (String name : new String[]{"aid", "aid.new"}) {
            if (store(name).containsKey(aid)) {
                return store(name).get(aid);
            }
        }
        return null;
    }

    private static long limit(byte[] aidTlv, String tag) {
        byte[] v = aidTlv == null ? null : value(aidTlv, tag);
        return v == null ? Long.MAX_VALUE : Long.parseLong(hex(v));
    }

    /** The dynamic reader limit set whose program ID starts the card's (9F5A), for PayWave or ExpressPay. */
    private synchronized DynamicReaderLimit drl() {
        String aid = hex(mData.get("9F06"));
        int kernel = aid.startsWith("A000000003") ? 1 : aid.startsWith("A000000025") ? 2 : 0;
        DynamicReaderLimit[] items = mDrl.get(kernel);
        byte[] programId = mCard.get("9F5A");
        if (items == null || programId == null) {
            return null;
        }
        for (DynamicReaderLimit item : items) {
            if (item.appProgIDlen > 0 && hex(programId).startsWith(hex(Arrays.copyOf(item.appProgID, item.appProgIDlen)))) {
                return item;
            }
        }
        return null;
    }

    /** Whether a contactless transaction accepts the scheme of this AID (balance and log reads take all). */
    private static boolean acceptedScheme(EmvTransData d, String aid) {
        if (d.channelType != 1 || d.procType > 2 || d.supportQpassTypes == -1) {
            return true;
        }
        for (int i = 0; i < SCHEME_RIDS.length; i++) {
            if (aid.startsWith(SCHEME_RIDS[i])) {
                return (d.supportQpassTypes & (1 << i)) != 0;
            }
        }
        return true;
    }

    private static boolean contains(List<CandidateAppInfo> candidates, byte[] aid) {
        for (CandidateAppInfo candidate : candidates) {
            if (Arrays.equals(candidate.getAid(), aid)) {
                return true;
            }
        }
        return false;
    }

    private void putIf(String tag, byte[] value) {
        if (value != null) {
            mData.put(tag, value);
        }
    }

    private byte[] term(String tag, String fallback) {
        byte[] v = mTerm.get(tag);
        return v != null ? v : ByteUtils.hexString2ByteArray(fallback);
    }

    private int code(int contact, int contactless) {
        return mRf ? contactless : contact;
    }

    // ---- parameter stores

    private int put(String name, byte[] tlv, int len, boolean capk) {
        byte[] item = Arrays.copyOf(tlv, len);
        Map<String, byte[]> items = new HashMap<>();
        if (!parse(item, 0, len, items) || items.get("9F06") == null || (capk && items.get("9F22") == null)) {
            return 0;
        }
        synchronized (this) {
            store(name).put(hex(items.get("9F06")) + (capk ? hex(items.get("9F22")) : ""), item);
            save(name, store(name));
        }
        return 1;
    }

    private synchronized int remove(String name, String key) {
        if (store(name).remove(key) == null) {
            return 0;
        }
        save(name, store(name));
        return 1;
    }

    private synchronized void clear(String name) {
        store(name).clear();
        save(name, store(name));
    }

    private Map<String, byte[]> store(String name) {
        return mStores.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** Each line of the file: key, then the item in hex. */
    private Map<String, byte[]> load(String name) {
        Map<String, byte[]> items = new LinkedHashMap<>();
        File file = new File(mDir, name);
        try {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII)) {
                    String[] fields = line.split(" ");
                    if (fields.length == 2) {
                        items.put(fields[0], ByteUtils.hexString2ByteArray(fields[1]));
                    }
                }
            }
        } catch (IOException e) {
            LogUtils.error("cannot read {}: {}", file, e.getMessage());
        }
        return items;
    }

    private void save(String name, Map<String, byte[]> items) {
        if (mDir == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, byte[]> item : items.entrySet()) {
            sb.append(item.getKey()).append(' ').append(hex(item.getValue())).append('\n');
        }
        try {
            Files.write(new File(mDir, name).toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            LogUtils.error("cannot write {}: {}", name, e.getMessage());
        }
    }

    private static byte[] join(Map<String, byte[]> items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> item : items.entrySet()) {
            byte[] tlv = TlvUtils.getTLVData(item.getKey(), item.getValue());
            out.write(tlv, 0, tlv.length);
        }
        return out.toByteArray();
    }

    // ---- encodings

    private static String hex(byte[] data) {
        return data == null ? "" : ByteUtils.byteArray2HexString(data).toUpperCase();
    }

    private static String digits(String amount) {
        String d = amount.replaceAll("[^0-9]", "");
        return d.isEmpty() ? "0" : d;
    }

    /** Decimal digits as BCD of this many bytes, left-padded with zeros. */
    private static byte[] bcd(String decimal, int bytes) {
        StringBuilder sb = new StringBuilder(decimal.trim());
        while (sb.length() < bytes * 2) {
            sb.insert(0, '0');
        }
        return ByteUtils.hexString2ByteArray(sb.substring(sb.length() - bytes * 2));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
