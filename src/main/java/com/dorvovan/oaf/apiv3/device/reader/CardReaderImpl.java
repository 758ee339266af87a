/*
 * Implements the card reader interface over native Ddi driver calls for the contact and PSAM
 * slots, the magnetic stripe head and the contactless field. When the reader type is OUTER, an
 * ExternalReader handles the contactless slot instead. The setters only store the Felica,
 * single-card-type, extended type B and raw magnetic options in fields. searchCard copies those
 * fields into the SearchCard singleton before starting it, and open builds the contactless
 * power-on mask from them, so options must be set before those calls. Driver failures, including
 * missing native methods or libraries, are printed and turned into a null, false or negative
 * result instead of propagating.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.dorvovan.oaf.apiv3.device.pinpad.P2PEUtils;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrPiccAInfo;
import com.obmelio.ddiinterface.struct.StrPiccBInfo;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Holds per-instance reader options; only isBeep is static, so the beep setting is shared by every
 * instance.
 */
class CardReaderImpl implements CardReader {

    /**
     * Starts as INNER, so until setSearchReader chooses OUTER the contactless slot is driven
     * through Ddi and mExternalReader stays null.
     */
    private ReaderTypeEnum mReaderType = ReaderTypeEnum.INNER;
    /**
     * Created only by setSearchReader with OUTER; open and close call it whenever mReaderType is
     * OUTER, so the two fields change together.
     */
    private ExternalReader mExternalReader;
    private Context mContext;
    static boolean isBeep = true;

    private CardTypeBExtendedEntity cardTypeBExtendedEntity;
    private boolean mSupportFelica;
    /**
     * Sent whole to the driver's Felica system-code setter in open, and only when not null.
     */
    private byte[] mFelicaSystemCode;
    /**
     * Always one byte when set, because setFelicaRequestCode wraps its argument; open sends only
     * element 0.
     */
    private byte[] mFelicaRequestCode;
    private boolean mMagReaderRawData;
    /**
     * When it is TYPE_A_CPU, TYPE_B_CPU or FELICA, rfPowerOnCardType returns only that type's mask
     * and ignores the Felica and extended type B settings.
     */
    private RfCardTypeEnum readOnlyOneCardType;
    /**
     * Driver status values that getRfCardType maps to the SRT512 and CTS512 extended type B card
     * types.
     */
    static final int PICC_STATUS_MEMB_SRT = 0x601;
    static final int PICC_STATUS_MEMB_CTICKET = 0x602;
    /**
     * Control code sent to the contactless and contact ioctl calls that read the driver version
     * strings.
     */
    private final int DDI_RF_CTL_VER = 0;
    private final int DDI_ICCPSAM_CTL_VER = 0;

    /**
     * Each construction sets up the shared P2PE configuration before any search can start.
     */
    public CardReaderImpl(Context mContext) {
        this.mContext = mContext;
        LogUtils.debug("init P2PEConfiguration");
        P2PEUtils.initP2peConfiguration();
    }

    @Override
    public int searchCard(HashSet<CardSlotTypeEnum> slotTypes, int timeout, OnCardInfoListener listener) {
        try {
            // Rejects a null or empty slot set, a negative timeout or a null listener with -2
            // before any hardware is touched; a zero timeout is accepted.
            if (slotTypes == null || slotTypes.size() == 0 || timeout < 0 || listener == null) {
                return -2;
            }
            // PSAM slots cannot be searched: any PSAM in the set gives -2 even when the other
            // slots are valid.
            if (slotTypes.contains(CardSlotTypeEnum.PSAM1) || slotTypes.contains(CardSlotTypeEnum.PSAM2) || slotTypes.contains(CardSlotTypeEnum.PSAM3) || slotTypes.contains(CardSlotTypeEnum.PSAM4)) {
                return -2;
            }

            PowerOnStatusKeeper.getInstance().initPowerOnStatus();

            // The singleton keeps whatever was set last, so every option is written on each call,
            // nulls included, overwriting what an earlier search left behind.
            SearchCard.getInstance().setSupportFelica(mSupportFelica);
            SearchCard.getInstance().setFelicaSystemCode(mFelicaSystemCode);
            SearchCard.getInstance().setFelicaRequestCode(mFelicaRequestCode);
            SearchCard.getInstance().setReadOnlyOneCardType(readOnlyOneCardType);
            SearchCard.getInstance().setCardTypeBExtended(cardTypeBExtendedEntity);
            SearchCard.getInstance().setMagReaderRawData(mMagReaderRawData);
            // Null is passed in INNER mode even if an external reader was created earlier.
            SearchCard.getInstance().setExternalReader(mReaderType == ReaderTypeEnum.OUTER ? mExternalReader : null);
            // A return of 0 only means the search was started; card results go to the listener.
            SearchCard.getInstance().start(slotTypes, timeout, listener);
            return 0;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void stopSearch() {
        try {
            SearchCard.getInstance().stop();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Contact and PSAM slots are opened by their physical slot number, and RF opens and powers the
     * contactless field. SWIPE matches no case and does nothing here.
     */
    @Override
    public void open(CardSlotTypeEnum cardSlotType) {
        if (cardSlotType == null) {
            return;
        }
        try {
            switch (cardSlotType) {
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                case PSAM4:
                    Ddi.ddi_iccpsam_open(CardUtils.getFactSlotNo(cardSlotType));
                    break;
                case RF:
                    LogUtils.debug("非接卡槽打开");
                    int ret;
                    // In OUTER mode the external reader is powered on with a 60_000 argument and a
                    // 16-byte response buffer; the result is only logged.
                    if (mReaderType == ReaderTypeEnum.OUTER) {
                        byte[] powerResp = new byte[16];
                        ret = mExternalReader.powerOn(60_000, powerResp);
                        LogUtils.debug("mExternalReader.powerOn ret:{}", ret);
                    } else {
                        Ddi.ddi_rf_open();
                        // Felica codes are sent after the field is opened and ahead of power-on.
                        if(mSupportFelica) {
                            if (mFelicaSystemCode != null) {
                                Ddi.ddi_rf_iotrl_felica_set_syscode(mFelicaSystemCode);
                            }
                            if (mFelicaRequestCode != null) {
                                Ddi.ddi_rf_iotrl_felica_set_reqcode(mFelicaRequestCode[0]);
                            }
                        }
                        // The power-on result is only logged, so open never reports a failure to
                        // its caller.
                        ret = Ddi.ddi_rf_poweron(rfPowerOnCardType());
                        LogUtils.debug("ddi_rf_poweron ret:{}", ret);
                    }
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the card-type bit mask for ddi_rf_poweron. Example: with no single type set, Felica
     * off and an entity supporting both extended cards, the mask is 0x01|0x02|0x100|0x200 = 0x303.
     * With Felica on and the same entity it is 0x04|0x100|0x200 = 0x304.
     */
    private int rfPowerOnCardType() {
        int type = 0;
        if (readOnlyOneCardType != null) {
            switch (readOnlyOneCardType) {
                case TYPE_A_CPU:
                    return 0x01;
                case TYPE_B_CPU:
                    return 0x02;
                case FELICA:
                    return 0x04;
                default:
                    break;
            }
        }
        // Felica replaces the type A and B bits rather than adding to them.
        if (!this.mSupportFelica) {
            type = (0x01 | 0x02);
        } else {
            type = (0x04);
        }
        if (cardTypeBExtendedEntity != null) {
            if (cardTypeBExtendedEntity.isSupportTypeBCardSRT512()) {
                type |= 0x100;
            }
            if (cardTypeBExtendedEntity.isSupportTypeBCardCTS512()) {
                type |= 0x200;
            }
        }
        LogUtils.debug("rfPowerOnCardType type:{}", type);
        return type;
    }

    /**
     * Contact slots are powered off before they are closed. RF in INNER mode removes the card,
     * powers the field off and then closes it. Null is ignored.
     */
    @Override
    public void close(CardSlotTypeEnum cardSlotType) {
        if (cardSlotType == null) {
            return;
        }
        try {
            switch (cardSlotType) {
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                case PSAM4:
                    int slot = CardUtils.getFactSlotNo(cardSlotType);
                    Ddi.ddi_iccpsam_poweroff(slot);
                    Ddi.ddi_iccpsam_close(slot);
                    break;
                case SWIPE:
                    Ddi.ddi_mag_close();
                    break;
                case RF:
                    if (mReaderType == ReaderTypeEnum.OUTER) {
                        mExternalReader.powerOff();
                    } else {
                        Ddi.ddi_rf_remove();
                        Ddi.ddi_rf_poweroff();
                        LogUtils.debug("非接卡槽关闭");
                        Ddi.ddi_rf_close();
                    }
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the slot, then reads its status up to 5 times with no delay between reads; a status
     * above 1 counts as a card. On a hit the slot is left open, and it is closed only when no card
     * was seen. SWIPE and null give false.
     */
    @Override
    public boolean isCardExist(CardSlotTypeEnum cardSlotType) {
        if (cardSlotType == null) {
            return false;
        }

        try {
            switch (cardSlotType) {
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                case PSAM4:
                    open(cardSlotType);
                    for (int i = 0; i < 5; i++) {
                        int status = Ddi.ddi_iccpsam_get_status(CardUtils.getFactSlotNo(cardSlotType));
                        LogUtils.debug("ddi_iccpsam_get_status {}", status);
                        if (status > 1) {
                            return true;
                        }
                    }
                    close(cardSlotType);
                    break;
                case RF:
                    open(cardSlotType);
                    for (int i = 0; i < 5; i++) {
                        int status = Ddi.ddi_rf_get_status();
                        LogUtils.debug("ddi_rf_get_status {}", status);
                        if (status > 1) {
                            return true;
                        }
                    }
                    close(cardSlotType);

                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isCardExist(CardSlotTypeEnum cardSlotType, int checkTimes) {

        if (cardSlotType == null) {
            return false;
        }

        if (checkTimes < 1) {
            checkTimes = 1;
        }

        try {
            switch (cardSlotType) {
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                case PSAM4:
                    for (int i = 0; i < checkTimes; i++) {
                        int status = Ddi.ddi_iccpsam_get_status(CardUtils.getFactSlotNo(cardSlotType));
                        LogUtils.debug("ddi_iccpsam_get_status {}", status);
                        if (status > 1) {
                            return true;
                        }
                    }
                    break;
                case RF:
                    for (int i = 0; i < checkTimes; i++) {
                        int status = Ddi.ddi_rf_get_status();
                        LogUtils.debug("ddi_rf_get_status {}", status);
                        if (status > 1) {
                            return true;
                        }
                    }
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public RfCardTypeEnum getRfCardType(CardSlotTypeEnum cardSlotType) {
        try {
            if (cardSlotType != CardSlotTypeEnum.RF) {
                return null;
            }
            for (int i = 0; i < 5; i++) {
                int status = Ddi.ddi_rf_get_status();
                LogUtils.debug("ddi_rf_get_status {}", status);
                if (status > 1) {
                    if (status == 2) {
                        return null;
                    }

                    RfCardTypeEnum rfCardType = null;
                    switch (status) {
                        case 3:
                            rfCardType = RfCardTypeEnum.TYPE_A_CPU;
                            break;
                        case 4:
                            rfCardType = RfCardTypeEnum.TYPE_B_CPU;
                            break;
                        case 7:// Felica
                            rfCardType = RfCardTypeEnum.FELICA;
                            break;
                        case PICC_STATUS_MEMB_SRT:
                            rfCardType = RfCardTypeEnum.CARD_TYPE_B_SRT512;
                            break;
                        case PICC_STATUS_MEMB_CTICKET:
                            rfCardType = RfCardTypeEnum.CARD_TYPE_B_CTS512;
                            break;

                        default:

                            byte[] sak = new byte[1];
                            // The SAK read reuses status, and a non-zero driver return gives null.
                            // Example: SAK 0x08 maps to S50 through CardUtils.getRfCardType.
                            status = Ddi.ddi_rf_ioctl_Sak(sak);
                            LogUtils.debug("sak:{}", ByteUtils.byteArray2HexString(sak));
                            if (status != 0) {
                                return null;
                            } else {
                                rfCardType = CardUtils.getRfCardType(sak[0]);
                            }

                            break;
                    }
                    return rfCardType;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public RfCardNxpTypeEnum getRfCardNxpType() {

        LogUtils.debug("NXP Standard getRfCardType");
        try {
            StrPiccAInfo piccAInfo = new StrPiccAInfo();
            int status = Ddi.ddi_rf_ioctl_picc_info(piccAInfo);
            LogUtils.debug("ddi_rf_ioctl_picc_info status:{}", status);
            if (status != 0) {
                return null;
            } else {
                return CardUtils.getNxpCardType(piccAInfo);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getRfCardInfo(TypeAInfoEntity typeAInfoEntity) {
        try {
            StrPiccAInfo strPiccAInfo = new StrPiccAInfo();
            int status = Ddi.ddi_rf_ioctl_picc_info(strPiccAInfo);
            if (status == 0) {
                if (strPiccAInfo.getUid_len() > 0) {
                    typeAInfoEntity.uid = Arrays.copyOfRange(strPiccAInfo.getUid(), 0, strPiccAInfo.getUid_len());
                }
                typeAInfoEntity.sak = strPiccAInfo.getSak();
                typeAInfoEntity.atqa = strPiccAInfo.getAtqa();
                if (strPiccAInfo.getAts_len() > 0) {
                    typeAInfoEntity.ats = Arrays.copyOfRange(strPiccAInfo.getAts(), 0, strPiccAInfo.getAts_len());
                }
                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int getRfCardInfo(TypeBInfoEntity typeBInfoEntity) {
        try {
            StrPiccBInfo strPiccBInfo = new StrPiccBInfo();
            int status = Ddi.ddi_rf_ioctl_picc_info(strPiccBInfo);
            if (status == 0) {
                if (strPiccBInfo.getAtqb_len() > 0) {
                    typeBInfoEntity.atqb = Arrays.copyOfRange(strPiccBInfo.getAtqb(), 0, strPiccBInfo.getAtqb_len());
                }
                if (strPiccBInfo.getAttr_rsp_len() > 0) {
                    typeBInfoEntity.attrResp = Arrays.copyOfRange(strPiccBInfo.getAttr_rsp(), 0, strPiccBInfo.getAttr_rsp_len());
                }
                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void setETU(CardSlotTypeEnum cardSlotType, int val) {
        if (cardSlotType == null || val < 0) {
            return;
        }

        try {
            open(cardSlotType);
            byte slot = (byte) CardUtils.getFactSlotNo(cardSlotType);
            Ddi.ddi_iccpsam_ioctl_etud(slot, (byte) val);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSupportFelica(boolean supportFelica) {
        mSupportFelica = supportFelica;
    }

    @Override
    public void setFelicaSystemCode(byte[] felicaSystemCode) {
        mFelicaSystemCode = felicaSystemCode;
    }

    @Override
    public void setFelicaRequestCode(byte felicaRequestCode) {
        // A new one-element array is built on each call.
        mFelicaRequestCode = new byte[]{felicaRequestCode};
    }

    @Override
    public void setReadOnlyOneCardType(RfCardTypeEnum rfCardTypeEnum) {
        // Null removes the restriction, so rfPowerOnCardType falls back to the Felica and extended
        // type B settings.
        readOnlyOneCardType = rfCardTypeEnum;
    }


    /**
     * Opens the magnetic reader and sends control 0x15 with one input byte, 1 to enable and 0 to
     * disable. The reader is always closed in finally, even when the ioctl throws. The flag is
     * stored before the ioctl and is kept even if the call fails; searchCard passes it on later.
     */
    @Override
    public void setMagReaderRawData(boolean status) {
        try {
            Ddi.ddi_mag_open();
            if (status) {//开启数据原始数据
                mMagReaderRawData = true;
                LogUtils.debug("开启数据原始数据");
                // outLen and outData receive driver output that is never read.
                int[] outLen = new int[1];
                byte[] outData = new byte[20];
                byte[] input = new byte[1];
                input[0] = 0x01;
                Ddi.ddi_mag_ioctl_for_java(0x15, 1, input, outLen, outData);
            } else {//关闭读原始数据
                mMagReaderRawData = false;
                LogUtils.debug("关闭读原始数据");
                int[] outLen = new int[1];
                byte[] outData = new byte[20];
                byte[] input = new byte[1];
                input[0] = 0x00;
                Ddi.ddi_mag_ioctl_for_java(0x15, 1, input, outLen, outData);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        } finally {
            Ddi.ddi_mag_close();
        }
    }

    @Override
    public int setSearchReader(ReaderTypeEnum readerTypeEnum) {
        mReaderType = readerTypeEnum;
        if (mReaderType == ReaderTypeEnum.OUTER) {
            mExternalReader = new ExternalReader();
        }
        return 0;
    }


    @Override
    public int setSearchReader(ReaderTypeEnum readerTypeEnum, boolean beep) {
        mReaderType = readerTypeEnum;
        if (mReaderType == ReaderTypeEnum.OUTER) {
            mExternalReader = new ExternalReader();
        }

        isBeep = beep;

        return 0;
    }

    @Override
    public int setSupportExtendedTypeBCard(CardTypeBExtendedEntity cardTypeBExtendedEntity) {
        if (cardTypeBExtendedEntity == null) {
            return -1;
        }
        this.cardTypeBExtendedEntity = cardTypeBExtendedEntity;
        return 0;
    }

    /**
     * 获取非接驱动版本号
     */
    @Override
    public String getRfDriverVersion() {
        // Reads the version into a 64-byte buffer and builds a string with the platform default
        // charset. trim strips leading and trailing zero padding and spaces. A non-zero status
        // gives null. Unlike the other methods, exceptions here are not caught.
        int status;
        // lplen 0 sends no input bytes; wplen receives the output length but is not read.
        int lplen = 0;
        byte[] lParam = new byte[64];
        int wplen[] = new int[1];
        byte[] wParam = new byte[64];
        status = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_VER, lplen, lParam, wplen, wParam);
        if (status != 0)
            return null;

        LogUtils.debug("getRfDriverVersion  :{}", ByteUtils.byteArray2HexString(wParam));
        LogUtils.debug("getRfDriverVersion  :{}", new String(wParam).trim());

        return new String(wParam).trim();
    }

    /**
     * 获取Icc驱动版本号
     */
    @Override
    public String getIccDriverVersion() {
        // Mirrors getRfDriverVersion for the contact driver, with the same 64-byte buffer, null on
        // non-zero status and no exception handling.
        int status;
        int lplen = 0;
        byte[] lParam = new byte[64];
        int wplen[] = new int[1];
        byte[] wParam = new byte[64];

        status = Ddi.ddi_iccpsam_ioctl_for_java(DDI_ICCPSAM_CTL_VER, lplen, lParam, wplen, wParam);
        if (status != 0)
            return null;

        LogUtils.debug("getIccDriverVersion  :{}", ByteUtils.byteArray2HexString(wParam));
        LogUtils.debug("getIccDriverVersion  :{}", new String(wParam).trim());

        return new String(wParam).trim();
    }

    @Override
    public int setP2PEConfiguration(P2PEConfiguration p2PEConfiguration) {
        if (p2PEConfiguration == null) {
            return -1;
        }
        P2PEUtils.setP2peConfiguration(p2PEConfiguration);
        LogUtils.debug("===================Set P2PEConfiguration==================");
        return 0;

    }

    @Override
    public int setRfIdleModeConfiguration(int rfPowerOnTime, int rfPowerOffTime) {

        LogUtils.debug("setRfIdleModeConfiguration rfPowerOnTime:{}ms rfPowerOffTime:{}ms", rfPowerOnTime, rfPowerOffTime);
        if (rfPowerOnTime >= 30 && rfPowerOffTime >= 200) {
            SearchCard.getInstance().rfPowerOnTime = rfPowerOnTime;
            SearchCard.getInstance().rfPowerOffTime = rfPowerOffTime;
            return 0;
        } else {
            return -1;
        }
    }
}
