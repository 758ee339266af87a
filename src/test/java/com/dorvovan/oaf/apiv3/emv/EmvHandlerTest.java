/*
 * Drives the EMV handler through whole transactions against simulated cards. Each card is a set of
 * properties in mSim: the key is a prefix (icc.apdu. or rf.apdu.) plus command hex, the value is
 * the hex answer, and writeSim stores them in the file that ddi.sim names. The handler reports
 * each step through mListener, which queues an event; next waits for the following event and
 * checks its name, so the tests also fix the order of the callbacks. setUp loads AIDs into two
 * stores, reached through the plain and the new-prefixed methods.
 */
package com.dorvovan.oaf.apiv3.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.external.PadPeer;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EmvHandlerTest {
    /**
     * CREDIT and DEBIT are the two applications on the contact card, VISA is the contactless
     * card's application, and AMEX is used for the ExpressPay run.
     */
    private static final String CREDIT = "A0000003330101";
    private static final String DEBIT = "A0000003330102";
    private static final String VISA = "A0000000031010";
    private static final String AMEX = "A0000000251010";
    /**
     * Counts handlers across tests, so each setUp asks for a name (emvtest0, emvtest1, ...) that
     * no earlier test in this run has used.
     */
    private static int sAppCount;

    /**
     * The current card's answers; an edit reaches the handler only when writeSim rewrites the
     * file.
     */
    private final Properties mSim = new Properties();
    /**
     * Each event is an array: its first element names the event and the rest are the callback's
     * arguments.
     */
    private final BlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<>();
    private File mSimFile;
    private DeviceEngine mEngine;
    private EmvHandler mHandler;
    private PadPeer mPeer;
    /**
     * The answer given at final selection; cancelGivesMinus8020 sets it to false to see the
     * transaction end with -8021.
     */
    private boolean mFinalAnswer = true;

    /**
     * Final selection, card removal and prompts are answered inside the callback. Amount,
     * application choice, PIN and online requests are answered by the test thread after next
     * returns their event.
     */
    private final OnEmvProcessListener mListener = new OnEmvProcessListener() {
        public void onRequestAmount() {
            event("amount");
        }

        public void onSelApp(List<String> names, List<CandidateAppInfoEntity> apps, boolean isFirstSelect) {
            event("selApp", names, isFirstSelect);
        }

        public void onAfterFinalSelectedApp() {
            // The answer is given before the event is queued, so by the time the test sees final,
            // the handler already has it.
            mHandler.onSetAfterFinalSelectedAppResponse(mFinalAnswer);
            event("final");
        }

        public void onConfirmEcSwitch() {
            event("ec");
        }

        public void onConfirmCardNo(CardInfoEntity cardInfo) {
            event("cardNo");
        }

        public void onCardHolderInputPin(boolean isOnlinePin, int leftTimes) {
            event("pin", isOnlinePin, leftTimes);
        }

        public void onCertVerify(String certName, String certInfo) {
            event("cert");
        }

        public void onOnlineProc() {
            event("online");
        }

        public void onReadCardAgain() {
            event("readAgain");
        }

        public void onRemoveCard() {
            mHandler.onSetRemoveCardResponse();
            event("remove");
        }

        public void onFinish(int retCode, EmvProcessResultEntity entity) {
            event("finish", retCode, entity);
        }

        public void onPrompt(PromptEnum prompt) {
            mHandler.onSetPromptResponse(true);
            event("prompt", prompt);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The sim file starts empty, so no card answers until a test writes one.
        mSimFile = File.createTempFile("sim", ".properties");
        System.setProperty("ddi.sim", mSimFile.getPath());
        mEngine = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication());
        mHandler = mEngine.getEmvHandler("emvtest" + sAppCount++);
        // The old store gets CREDIT and DEBIT with a floor limit of 10000 (00002710). The new
        // store gets VISA with floor limit 0 plus its DF20 and DF19 values, passed as raw bytes.
        assertEquals(0, mHandler.setAidParaList(Arrays.asList(aid(CREDIT, 10000), aid(DEBIT, 10000))));
        assertEquals(0, mHandler.newSetAidParaList(Collections.singletonList(
                ByteUtils.hexString2ByteArray(aid(VISA, 0) + tlv("DF20", "000000010000") + tlv("DF19", "000000002000")))));
    }

    @After
    public void tearDown() throws Exception {
        // These settings outlast the handler, so each is put back: no external device, no
        // preselected AID, the PPSE check off, power-on status re-initialised, the peer link
        // closed and the sim file removed.
        EmvL2.setEmvExternalDevice(null);
        mHandler.selectAidFirst(false, (byte) 5, new byte[5]);
        mHandler.setMbContactlessCheckPpseResponse(false);
        PowerOnStatusKeeper.getInstance().initPowerOnStatus();
        if (mPeer != null) {
            mPeer.close();
        }
        mSimFile.delete();
    }

    @Test
    public void parametersAreLoadedCountedListedAndDeletedInTwoStores() {
        try {
            // An empty name is refused; the IllegalArgumentException arrives wrapped twice inside
            // an IllegalStateException.
            mEngine.getEmvHandler("");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getCause().getCause() instanceof IllegalArgumentException);
        }
        // Sets the terminal config TLVs 9F1A and 5F2A, both 0840; 9F1A then reads back from the
        // kernel as 0840.
        assertEquals(0, mHandler.initTermConfig(ByteUtils.hexString2ByteArray("9F1A0208405F2A020840")));
        assertEquals("0840", hex(mHandler.getTlv(new byte[]{(byte) 0x9F, 0x1A}, EmvDataSourceEnum.FROM_KERNEL)));
        assertEquals(-2, mHandler.initTermConfig(null));
        String capk = tlv("9F06", "A000000333") + tlv("9F22", "01") + tlv("DF02", "C696034213D7D8546984579D1D0F0EA5");
        // The CAPK list takes hex strings and byte arrays alike; the second key carries only an
        // RID and an index.
        assertEquals(0, mHandler.setCAPKList(Arrays.asList(capk, ByteUtils.hexString2ByteArray(
                tlv("9F06", "A000000003") + tlv("9F22", "92")))));
        // Counts are kept per store. The old store holds 2 AIDs and 2 CAPKs; the new one holds the
        // single VISA AID and no CAPK, for which newGetCapkList gives null.
        assertEquals(2, mHandler.getAidListNum());
        assertEquals(2, mHandler.getCapkListNum());
        assertEquals(2, mHandler.getAidList().size());
        assertEquals(1, mHandler.newGetAidListNum());
        assertEquals(0, mHandler.newGetCapkListNum());
        assertNull(mHandler.newGetCapkList());
        // a list item of another type is refused; an item without an AID stops the load there
        assertEquals(-2, mHandler.setAidParaList(Collections.singletonList(1)));
        assertEquals(-1, mHandler.newSetCAPKList(Arrays.asList(capk, tlv("DF02", "00"), capk + "00")));
        // newSetCAPKList returned -1 yet kept the first CAPK, which came before the item without
        // an AID.
        assertEquals(1, mHandler.newGetCapkListNum());

        assertTrue(mHandler.delOneAid(ByteUtils.hexString2ByteArray(DEBIT)));
        // A second delete of the same AID finds nothing and returns false.
        assertFalse(mHandler.delOneAid(ByteUtils.hexString2ByteArray(DEBIT)));
        assertTrue(mHandler.delOneCapk(ByteUtils.hexString2ByteArray("A000000333"), 1));
        // CREDIT was loaded only into the old store, so the new store has nothing to delete.
        assertFalse(mHandler.newDelOneAid(ByteUtils.hexString2ByteArray(CREDIT)));
        // CAPK A000000333 with index 1 exists in both stores; it reached the new one through the
        // load above.
        assertTrue(mHandler.newDelOneCapk(ByteUtils.hexString2ByteArray("A000000333"), 1));
        assertEquals(1, mHandler.getAidListNum());
        assertEquals(1, mHandler.getCapkListNum());
        assertEquals(1, mHandler.newGetAidListNum());
        mHandler.delAllAid();
        mHandler.delAllCapk();
        mHandler.newDelAllAid();
        assertEquals(0, mHandler.getAidListNum() + mHandler.getCapkListNum() + mHandler.newGetAidListNum());
        assertEquals(0, mHandler.getAidList().size());
    }

    @Test
    public void contactTransactionGoesOnlineAndTheHostApprovesOrDeclines() throws Exception {
        contactCard("1F00");
        // Preselecting CREDIT (7 bytes) skips the application choice, so the first event is final
        // rather than selApp.
        mHandler.selectAidFirst(true, (byte) 7, ByteUtils.hexString2ByteArray(CREDIT));
        assertEquals(0, mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_ICC, "20000", false), mListener));
        next("final");
        next("online");
        EmvOnlineResultEntity host = new EmvOnlineResultEntity();
        host.setRejCode("00");
        host.setAuthCode("123456");
        // Field 55 from the host holds tag 91 with issuer authentication data and script template
        // 72. The template carries script ID 9F18 00000001 and a command in tag 86, which the card
        // answers through its 04DA entry.
        host.setRecvField55(ByteUtils.hexString2ByteArray(tlv("91", "01020304050607083030")
                + tlv("72", tlv("9F18", "00000001") + tlv("86", "04DA9F790A06000000020000"))));
        mHandler.onSetOnlineProcResponse(0, host);
        Object[] finish = next("finish");
        assertEquals(0, finish[1]);
        // The script result ends with 00000001, the script's ID from tag 9F18.
        assertEquals("2000000001", hex(((EmvProcessResultEntity) finish[2]).getScriptResult()));

        // card data and TLV access after the transaction
        CardInfoEntity card = mHandler.getEmvCardDataInfo();
        assertEquals(CardSlotTypeEnum.ICC1, card.getCardExistslot());
        // Card data comes from the records. The track 2 equivalent loses its trailing F pad, and
        // after the D separator, 3012 gives the expiry date and 201 the service code.
        assertEquals("6217001234567890", card.getCardNo());
        assertEquals("6217001234567890D30122011234567", card.getTk2());
        assertEquals("3012", card.getExpiredDate());
        assertEquals("201", card.getServiceCode());
        // Only tags that are present are concatenated, so DF99 adds nothing. 9F02 holds the 20000
        // amount as six bytes, and 9F27 is 40, the value the card's 80AE40 answer carries.
        assertEquals("9F0206000000020000" + "9F270140", mHandler.getTlvByTags(new String[]{"9F02", "9F27", "DF99"}));
        // 9F02 is not found among the card's data, only among the kernel's.
        assertNull(mHandler.getTlv(new byte[]{(byte) 0x9F, 0x02}, EmvDataSourceEnum.FROM_CARD));
        // setTlv overwrites the kernel's value; an empty tag is refused with -2.
        assertEquals(0, mHandler.setTlv(new byte[]{(byte) 0x9F, 0x02}, new byte[]{1}));
        assertEquals("01", hex(mHandler.getTlv(new byte[]{(byte) 0x9F, 0x02}, EmvDataSourceEnum.FROM_KERNEL)));
        assertEquals(-2, mHandler.setTlv(new byte[0], new byte[]{1}));
        assertFalse(mHandler.getSignNeed());

        // the host declines; then the card fails the issuer authentication
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_ICC, "20000", false), mListener);
        next("final");
        next("online");
        // Host result 1 without field 55 declines, and the transaction ends with -8007.
        mHandler.onSetOnlineProcResponse(1, null);
        assertEquals(-8007, next("finish")[1]);
        // The card now answers external authentication with 6300, and the same host approval ends
        // with -8026.
        mSim.setProperty("icc.apdu.0082", "6300");
        writeSim();
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_ICC, "20000", false), mListener);
        next("final");
        next("online");
        mHandler.onSetOnlineProcResponse(0, host);
        assertEquals(-8026, next("finish")[1]);
    }

    @Test
    public void contactTransactionSelectsAnAppAsksAmountAndPinAndApprovesOffline() throws Exception {
        contactCard("4103");
        mSim.setProperty("pin", "1234");
        // Only the verify command carrying PIN 1234 succeeds. Any other verify gets 63C2, the
        // answer behind the 2 tries left reported later.
        mSim.setProperty("icc.apdu.0020008008241234FFFFFFFFFF", "9000");
        mSim.setProperty("icc.apdu.0020", "63C2");
        writeSim();
        // With no preselected AID and no amount, the cardholder chooses between the two labels,
        // and the amount is asked for after final selection.
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_ICC, null, false), mListener);
        Object[] sel = next("selApp");
        assertEquals(Arrays.asList("CREDIT", "DEBIT"), sel[1]);
        // Index 1 picks DEBIT, as the 4F read after the transaction confirms.
        mHandler.onSetSelAppResponse(1);
        next("final");
        next("amount");
        mHandler.onSetRequestAmountResponse("1000");
        Object[] pin = next("pin");
        assertEquals(false, pin[1]);
        // 3 tries left, which matches the 03 in the card's 9F17 GET DATA answer.
        assertEquals(3, pin[2]);
        mHandler.onSetPinInputResponse(true, false);
        assertEquals(PromptEnum.OFFLINE_PIN_CORRECT, next("prompt")[1]);
        assertEquals(0, next("finish")[1]);
        assertEquals(DEBIT, hex(mHandler.getTlv(new byte[]{0x4F}, EmvDataSourceEnum.FROM_KERNEL)));
        assertEquals("010302", hex(mHandler.getTlv(new byte[]{(byte) 0x9F, 0x34}, EmvDataSourceEnum.FROM_KERNEL)));

        // a wrong PIN: the card tells the tries left and the cardholder is asked again
        mSim.setProperty("pin", "9999");
        writeSim();
        // selectAidFirst returns 1 when it accepts the 7-byte AID.
        assertEquals(1, mHandler.selectAidFirst(true, (byte) 7, ByteUtils.hexString2ByteArray(CREDIT)));
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_ICC, "1000", false), mListener);
        next("final");
        next("pin");
        mHandler.onSetPinInputResponse(true, false);
        assertEquals(PromptEnum.OFFLINE_PIN_INCORRECT_TRY_AGAIN, next("prompt")[1]);
        // After the 63C2 answer, the next PIN request reports 2 tries left.
        assertEquals(2, next("pin")[2]);
        mHandler.onSetPinInputResponse(true, true);
        assertEquals(0, next("finish")[1]);
        assertEquals(CREDIT, hex(mHandler.getTlv(new byte[]{0x4F}, EmvDataSourceEnum.FROM_KERNEL)));
        // A length of 4 against the 7-byte AID is refused with -2.
        assertEquals(-2, mHandler.selectAidFirst(true, (byte) 4, ByteUtils.hexString2ByteArray(CREDIT)));
    }

    @Test
    public void cancelGivesMinus8020AndAMissingCardMinus8014() throws Exception {
        contactCard("1F00");
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_ICC, "1000", false), mListener);
        // Cancelling while the application choice is pending ends the transaction with -8020.
        next("selApp");
        mHandler.emvProcessCancel();
        assertEquals(-8020, next("finish")[1]);

        // the app refuses the selected application: the transaction ends
        mFinalAnswer = false;
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_ICC, "1000", false), mListener);
        next("selApp");
        mHandler.onSetSelAppResponse(0);
        next("final");
        assertEquals(-8021, next("finish")[1]);

        // Without an ATR no contact card is present, so the transaction ends with -8014.
        mSim.remove("icc.atr");
        writeSim();
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_ICC, "1000", false), mListener);
        assertEquals(-8014, next("finish")[1]);
        assertEquals(-2, mHandler.emvProcess(null, mListener));
    }

    @Test
    public void contactlessTransactionWithTheBuiltInReaderAndDynamicReaderLimits() throws Exception {
        rfCard("rf.apdu.");
        mSim.setProperty("rf.status", "4");
        writeSim();
        DynamicReaderLimitEntity drl = new DynamicReaderLimitEntity();
        drl.setAppProgID(new byte[]{0x08, 0x40});
        drl.setReaderContactlessTransLimitCheck(true);
        drl.setReaderContactlessTransLimit(ByteUtils.hexString2ByteArray("000000000500"));
        drl.setReaderCVMReqLimit(ByteUtils.hexString2ByteArray("000000000500"));
        drl.setReaderContactlessFloorLimit(ByteUtils.hexString2ByteArray("000000000500"));
        // Filed under ExpressPay, the 500 limits do not stop this PayWave card's 1000 transactions
        // below.
        assertEquals(0, mHandler.setDynamicReaderLimitListForExpressPay(Collections.singletonList(drl)));
        // the load log of a contactless card is read from the contactless card
        mHandler.getEmvCardLoadLog(EmvChannelTypeEnum.FROM_PICC, mListener);
        next("final");
        assertEquals(0, next("finish")[1]);

        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_PICC, "1000", false), mListener);
        next("final");
        // Contactless order: final selection, then the removal request, which is answered inside
        // the callback, then finish.
        next("remove");
        assertEquals(0, next("finish")[1]);
        assertEquals(CardSlotTypeEnum.RF, mHandler.getEmvCardDataInfo().getCardExistslot());
        assertEquals(EmvModeEnum.EMV, mHandler.getEmvContactlessMode());
        assertEquals(QpbocErrCodeEnum.NONE, mHandler.getQPBOCErrCode());
        PayWaveResultEntity payWave = mHandler.getPayWaveResult();
        assertEquals(5, payWave.getTvr().length);
        assertEquals("28", hex(payWave.getTsi()).substring(0, 2));

        // the PayWave limits for this program ID refuse the amount
        assertEquals(0, mHandler.setDynamicReaderLimitList(Collections.singletonList(drl)));
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_PICC, "1000", false), mListener);
        next("final");
        assertEquals(-8013, next("finish")[1]);
        assertEquals(QpbocErrCodeEnum.OVER_TRANS_LIMIT, mHandler.getQPBOCErrCode());
        // An empty list is refused with -2.
        assertEquals(-2, mHandler.setDynamicReaderLimitList(Collections.<DynamicReaderLimitEntity>emptyList()));

        // CVM and floor limit checks off: the entry's CVM and floor limits are not applied, for PayWave and ExpressPay
        DynamicReaderLimitEntity noChecks = new DynamicReaderLimitEntity();
        noChecks.setAppProgID(new byte[]{0x08, 0x40});
        noChecks.setReaderContactlessTransLimitCheck(true);
        // The transaction limit of 10000 is above the 1000 amount, so only the CVM and floor
        // limits of 500 could stop it.
        noChecks.setReaderContactlessTransLimit(ByteUtils.hexString2ByteArray("000000010000"));
        noChecks.setReaderCVMReqLimit(ByteUtils.hexString2ByteArray("000000000500"));
        noChecks.setReaderContactlessFloorLimit(ByteUtils.hexString2ByteArray("000000000500"));
        assertEquals(0, mHandler.setDynamicReaderLimitList(Collections.singletonList(noChecks)));
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_PICC, "1000", false), mListener);
        next("final");
        next("remove");
        assertEquals(0, next("finish")[1]);
        // The sim is replaced by an AMEX card with the same program ID 0840, and AMEX is added to
        // the new store before the run.
        mSim.clear();
        card("rf.apdu.", AMEX, "AMEX", "1980", tlv("9F5A", "0840"));
        mSim.setProperty("rf.status", "4");
        writeSim();
        assertEquals(0, mHandler.newSetAidParaList(Collections.singletonList(aid(AMEX, 0) + tlv("DF19", "000000002000"))));
        assertEquals(0, mHandler.setDynamicReaderLimitListForExpressPay(Collections.singletonList(noChecks)));
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_PICC, "1000", false), mListener);
        next("final");
        next("remove");
        assertEquals(0, next("finish")[1]);
        // The PayWave list is left with a single entry for program ID 7F, which none of the cards
        // here carries.
        drl.setAppProgID(new byte[]{0x7F});
        mHandler.setDynamicReaderLimitList(Collections.singletonList(drl));
    }

    @Test
    public void contactlessTransactionThroughTheExternalReader() throws Exception {
        // Answers keyed without a prefix stay in memory only, with no writeSim, so that
        // externalReader can serve them.
        rfCard("");
        // The peer acts as the external PIN pad on com.0 and hands each frame it receives to
        // externalReader.
        mPeer = new PadPeer(PadPeer.PIN_PAD, this::externalReader).simAs("com.0");
        mEngine.getExtPinPad();
        mHandler.initReader(ReaderTypeEnum.OUTER);
        // the card search through the external reader left the card powered
        PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true);
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_PICC, "1000", false), mListener);
        next("final");
        next("remove");
        assertEquals(0, next("finish")[1]);
        assertEquals("6217001234567890", mHandler.getEmvCardDataInfo().getCardNo());
        // after onFinish the handler powers the external reader off; then the link is released
        long end = System.currentTimeMillis() + 3000;
        // Polls every 20 ms for up to 3 seconds until the RF slot shows powered off.
        while (PowerOnStatusKeeper.getInstance().isPowerOn(CardSlotTypeEnum.RF) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ExtPinPadImpl.mCommInterface.commClose();

        // back to the terminal's own reader (the peer's sim file goes): its card answers
        System.setProperty("ddi.sim", mSimFile.getPath());
        rfCard("rf.apdu.");
        mSim.setProperty("rf.status", "4");
        writeSim();
        // The same card now answers through the built-in reader's keys, with reader status 4.
        mHandler.initReader(ReaderTypeEnum.INNER);
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_PICC, "1000", false), mListener);
        next("final");
        next("remove");
        assertEquals(0, next("finish")[1]);
    }

    @Test
    public void cardLogsBalanceAndClearLog() throws Exception {
        contactCard("1F00");
        // Cleared first, so the log read below holds only this test's purchase.
        mHandler.clearLog();
        mHandler.selectAidFirst(true, (byte) 7, ByteUtils.hexString2ByteArray(CREDIT));
        mHandler.emvGetEcBalance(EmvChannelTypeEnum.FROM_ICC, mListener);
        next("final");
        Object[] balance = next("finish");
        assertEquals(0, balance[1]);
        // The balance 000000010000 and the currency 0156 come from the card's 9F79 and 9F51 GET
        // DATA answers.
        assertEquals("000000010000", hex(((EmvProcessResultEntity) balance[2]).getEcBalance()));
        assertEquals("0156", hex(((EmvProcessResultEntity) balance[2]).getCurrencyCode()));

        EmvTransDataEntity load = trans(EmvChannelTypeEnum.FROM_ICC, "5000", false);
        // Transaction type 60 with electronic cash support loads 5000, so the balance goes from
        // 10000 to 15000, as the load log and the later balance show.
        load.setB9C((byte) 0x60);
        load.setSupportEC(true);
        mHandler.emvProcess(load, mListener);
        next("final");
        assertEquals(0, next("finish")[1]);
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_ICC, "1234", false), mListener);
        next("final");
        assertEquals(0, next("finish")[1]);

        mHandler.getEmvCardLog(EmvChannelTypeEnum.FROM_ICC, mListener);
        next("final");
        List<EmvCardLogEntity> log = ((EmvProcessResultEntity) next("finish")[2]).getEmvLog();
        // One entry: the load does not appear in this log, only the 1234 purchase, with ATC 0001
        // from the card's 9F36.
        assertEquals(1, log.size());
        assertEquals("000000001234", log.get(0).getAmt());
        assertEquals("0001", log.get(0).getAtc());
        mHandler.getEmvCardLoadLog(EmvChannelTypeEnum.FROM_ICC, mListener);
        next("final");
        List<EmvCardLoadLogEntity> loadLog = ((EmvProcessResultEntity) next("finish")[2]).getEmvLoadLog();
        assertEquals(1, loadLog.size());
        // P1 comes back in lower case.
        assertEquals("9f", loadLog.get(0).getP1());
        assertEquals("000000010000", loadLog.get(0).getBefore());
        assertEquals("000000015000", loadLog.get(0).getAfter());
        mHandler.emvGetEcBalance(EmvChannelTypeEnum.FROM_ICC, mListener);
        next("final");
        assertEquals("000000015000", hex(((EmvProcessResultEntity) next("finish")[2]).getEcBalance()));

        assertEquals(0, mHandler.clearLog());
        mHandler.getEmvCardLog(EmvChannelTypeEnum.FROM_ICC, mListener);
        next("final");
        assertEquals(0, ((EmvProcessResultEntity) next("finish")[2]).getEmvLog().size());
        // A null channel is refused with -2.
        assertEquals(-2, mHandler.getEmvCardLoadLog(null, mListener));
    }

    @Test
    public void kernelOptions() throws Exception {
        // contact AAC: the card is asked for a decline; its CVM asks for a signature
        contactCard("1E00");
        assertEquals(0, mHandler.setContactAAC());
        mHandler.selectAidFirst(true, (byte) 7, ByteUtils.hexString2ByteArray(CREDIT));
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_ICC, "1000", false), mListener);
        next("final");
        assertEquals(-8007, next("finish")[1]);
        assertTrue(mHandler.getSignNeed());

        // PPSE check: a contactless card that does not answer the PPSE selection is refused
        mSim.clear();
        rfCard("rf.apdu.");
        mSim.setProperty("rf.status", "4");
        writeSim();
        // The VISA card has no answer for the PPSE selection, so with the check on, the
        // transaction ends with -8021 and no final selection event.
        mHandler.setMbContactlessCheckPpseResponse(true);
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_PICC, "1000", false), mListener);
        assertEquals(-8021, next("finish")[1]);
        mHandler.setMbContactlessCheckPpseResponse(false);

        // a PURE application added to the kernel, its capabilities, and the RuPay type
        mHandler.newDelAllAid();
        String pure = "A0000005241010";
        // The 14-byte select is answered with 6A82, while selecting the PURE AID returns its FCI.
        mSim.setProperty("rf.apdu.00A404000E", "6A82");
        mSim.setProperty("rf.apdu.00A4040007" + pure, tlv("6F", tlv("84", pure)) + "9000");
        writeSim();
        // Three bytes of capabilities are refused with -2; five are accepted with 1 and later read
        // back as 9F33.
        assertEquals(-2, mHandler.setPureKernelCapab(new byte[3]));
        assertEquals(1, mHandler.setPureKernelCapab(ByteUtils.hexString2ByteArray("3600000000")));
        mHandler.setPureImplOptions((byte) 0x80);
        assertEquals(1, mHandler.contactlessAppendPureAidIntoKernel((byte) 7, ByteUtils.hexString2ByteArray(pure)));
        mHandler.setRupayTransType(RupayTransType.REFUND);
        mHandler.emvDebugLog(true);
        // This PURE run also asks for online processing, and a host result of 0 with no field 55
        // completes it.
        mHandler.emvProcess(trans(EmvChannelTypeEnum.FROM_PICC, "1000", false), mListener);
        next("final");
        next("remove");
        next("online");
        mHandler.onSetOnlineProcResponse(0, null);
        assertEquals(0, next("finish")[1]);
        assertEquals("3600000000", hex(mHandler.getTlv(new byte[]{(byte) 0x9F, 0x33}, EmvDataSourceEnum.FROM_KERNEL)));
        // REFUND puts 20 in transaction type 9C.
        assertEquals("20", hex(mHandler.getTlv(new byte[]{(byte) 0x9C}, EmvDataSourceEnum.FROM_KERNEL)));
        assertNull(mHandler.getPayWaveResult());
        // With debug logging on, the handler writes under the EmvL2 tag.
        assertFalse(ShadowLog.getLogsForTag("EmvL2").isEmpty());
        mHandler.emvDebugLog(false);
    }

    @Test
    public void optionTlvCarriesTheTransactionFlags() {
        // each item is tag, length and value; force online follows the process type, and SM2, default
        // electronic cash, quick pass, CDCVM, the schemes (all) and password-free quick pass end the options
        String off = hex(new EmvOptionAttribute().getTransTlv(trans(EmvChannelTypeEnum.FROM_ICC, "1000", false)));
        assertTrue(off, off.startsWith("0106" + "0100"));
        assertTrue(off, off.endsWith("0100" + "0100" + "0100" + "0100" + "01FF" + "0100"));
        EmvTransDataEntity trans = trans(EmvChannelTypeEnum.FROM_PICC, "1000", true);
        trans.setProcType(EmvTransFlowEnum.QPASS);
        trans.setAlgType(EmvAlgorithmTypeEnum.SM2);
        trans.setDefaultEC(true);
        trans.setSupportCDCVM(true);
        trans.setSupportQpassFreePwd(true);
        // Each flag switched on turns its item's last byte from 00 to 01, while the schemes item
        // stays FF.
        String on = hex(new EmvOptionAttribute().getTransTlv(trans));
        assertTrue(on, on.startsWith("0106" + "0101"));
        assertTrue(on, on.endsWith("0101" + "0101" + "0101" + "0101" + "01FF" + "0101"));
    }

    // ---- the simulated cards

    /** A chip card with two applications, the CVM rule given, and the answers of a purse. */
    private void contactCard(String cvmRule) throws Exception {
        // The ATR marks the contact card as present; without it a contact transaction ends with
        // -8014.
        mSim.setProperty("icc.atr", "3B6E00000031C071D6650000");
        // CREDIT's answers, with AIP 7C00 and a CVM list of eight zero bytes followed by the given
        // rule.
        card("icc.apdu.", CREDIT, "CREDIT", "7C00", tlv("8E", "0000000000000000" + cvmRule));
        mSim.setProperty("icc.apdu.00A4040007" + DEBIT, fci(DEBIT, "DEBIT"));
        // GET DATA answers: balance 9F79, currency 9F51 and a PIN try counter 9F17 of 3.
        mSim.setProperty("icc.apdu.80CA9F79", tlv("9F79", "000000010000") + "9000");
        mSim.setProperty("icc.apdu.80CA9F51", tlv("9F51", "0156") + "9000");
        mSim.setProperty("icc.apdu.80CA9F17", tlv("9F17", "03") + "9000");
        // External authentication and the issuer script command both answer 9000 unless a test
        // overrides them.
        mSim.setProperty("icc.apdu.0082", "9000");
        mSim.setProperty("icc.apdu.04DA", "9000");
        writeSim();
    }

    /** A contactless PayWave card (program ID 0840); prefix "" keeps its answers for the peer. */
    private void rfCard(String prefix) {
        card(prefix, VISA, "VISA", "1980", tlv("9F5A", "0840"));
    }

    /**
     * Each key is the prefix plus command hex: SELECT of the AID, GET PROCESSING OPTIONS (80A8)
     * returning the AIP and an AFL, the two READ RECORD commands the AFL points to, and GENERATE
     * AC (80AE).
     */
    private void card(String prefix, String aid, String label, String aip, String extra) {
        mSim.setProperty(prefix + "00A4040007" + aid, fci(aid, label));
        mSim.setProperty(prefix + "80A8", tlv("77", tlv("82", aip) + tlv("94", "08010200")) + "9000");
        // Record 1 holds the track 2 equivalent padded with F, the PAN in 5A, the expiry 301231 in
        // 5F24, and any extra tags such as the program ID 9F5A.
        mSim.setProperty(prefix + "00B2010C", tlv("70", tlv("57", "6217001234567890D30122011234567F")
                + tlv("5A", "6217001234567890") + tlv("5F24", "301231") + extra) + "9000");
        // CDOL2 (8D) is CDOL1 (8C) preceded by the 2-byte response code 8A.
        String cdol = "9F02069F03069F1A0295055F2A029A039C019F3704";
        mSim.setProperty(prefix + "00B2020C", tlv("70", tlv("8C", cdol) + tlv("8D", "8A02" + cdol)) + "9000");
        // One GENERATE AC answer for each requested cryptogram type 00, 40 and 80; each echoes the
        // type as 9F27 and gives ATC 0001.
        for (String cid : new String[]{"00", "40", "80"}) {
            mSim.setProperty(prefix + "80AE" + cid, tlv("77", tlv("9F27", cid) + tlv("9F36", "0001")
                    + tlv("9F26", "1122334455667788") + tlv("9F10", "07010103A00000")) + "9000");
        }
    }

    /**
     * FCI: DF name 84, then label 50 as hex ASCII, priority 87 of 01 and a PDOL asking for 9F1A,
     * followed by status 9000.
     */
    private static String fci(String aid, String label) {
        return tlv("6F", tlv("84", aid) + tlv("A5", tlv("50", hex(label.getBytes())) + tlv("87", "01")
                + tlv("9F38", "9F1A02"))) + "9000";
    }

    /** AID parameters: the AID and its floor limit (binary, minor units). */
    private static String aid(String aid, int floorLimit) {
        // The floor limit is written as 8 hex digits: 10000 gives 9F1B0400002710.
        return tlv("9F06", aid) + tlv("9F1B", String.format("%08X", floorLimit));
    }

    /**
     * Uses a one-byte length of half the hex digits, so values must stay under 256 bytes:
     * tlv("9F22", "01") gives 9F220101.
     */
    private static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    /**
     * Upper case, so results compare equal to the upper-case constants.
     */
    private static String hex(byte[] data) {
        return ByteUtils.byteArray2HexString(data).toUpperCase();
    }

    /**
     * Rewrites the whole file from mSim, so removals take effect as well as additions.
     */
    private void writeSim() throws Exception {
        try (OutputStream out = new FileOutputStream(mSimFile)) {
            mSim.store(out, null);
        }
    }

    /**
     * A null amount leaves the kernel to ask for it through onRequestAmount.
     */
    private static EmvTransDataEntity trans(EmvChannelTypeEnum channel, String amount, boolean forceOnline) {
        EmvTransDataEntity trans = new EmvTransDataEntity();
        trans.setChannelType(channel);
        trans.setTransAmt(amount);
        trans.setForceOnline(forceOnline);
        trans.setMerName("SHOP".getBytes());
        return trans;
    }

    // ---- the listener's events

    private void event(Object... event) {
        mEvents.add(event);
    }

    private Object[] next(String name) throws InterruptedException {
        // Events come out in arrival order, so any unexpected event fails. Ten seconds without an
        // event fails with the expected name in the message.
        Object[] event = mEvents.poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + name, event);
        assertEquals(name, event[0]);
        return event;
    }

    /** The external reader: answers APDU frames (payload 42 00 + APDU) from the card's answers. */
    private byte[][] externalReader(byte[] frame) {
        // Byte 6 is the payload length and byte 7 the payload's first byte; a frame that is not a
        // 42 frame with at least 2 payload bytes gets no answer.
        if ((frame[6] & 0xFF) < 2 || frame[7] != 0x42) {
            return null;
        }
        // The APDU runs from byte 9, after the 42 00 header, to the payload's end at 7 + length: a
        // length of 9 gives the 7 bytes 9 to 15.
        String cmd = hex(Arrays.copyOfRange(frame, 9, 7 + (frame[6] & 0xFF)));
        String answer = "6D00";
        int best = -1;
        // The longest key that begins the command wins; 6D00 answers any command that no key
        // begins.
        for (String key : mSim.stringPropertyNames()) {
            if (cmd.startsWith(key) && key.length() > best) {
                best = key.length();
                answer = mSim.getProperty(key);
            }
        }
        return new byte[][]{PadPeer.frame(0x12, 0xDB, 0x42, 0, 0, ByteUtils.hexString2ByteArray(answer))};
    }
}
