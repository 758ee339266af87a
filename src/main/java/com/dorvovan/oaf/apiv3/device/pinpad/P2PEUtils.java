/*
 * Turns card data held by the device's secure reading module into encrypted or masked values for
 * the app through the Ddi native interface. A shared static P2PEConfiguration, installed by
 * setP2peConfiguration, supplies algorithm, key scheme, key index, IV and per-field padding. Each
 * processing method first resolves it into the same native parameters (algorithm ordinal, key
 * type, key group and slot, DUKPT request mode, cipher mode, IV), then calls sredGetCipherData
 * once per field, plus sredGetMaskPan for the displayable PAN. Manual fields go into a
 * ManualInputInfoEntity, card data into a CardInfoEntity, and rule-driven output into raw bytes.
 * The configuration must be set before any processing call; while isUseP2PE is false, the public
 * processing methods and isP2PEMode return null or false.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEAlgTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECvvMode;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEDukptModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEExpiredDateMode;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEKeySchemeModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEPaddingConfiguration;
import com.obmelio.ddiinterface.Ddi;

/**
 * All members are static, so the configuration and the switch are process-wide and seen by every
 * caller of this class.
 */
public class P2PEUtils {

    /**
     * Read at the start of isP2PEMode, both processP2PEGetCardData overloads and
     * sredGetCustomizedCipherText; when false they return false or null without touching the
     * device. isAppInWhitelist and the two package-level sred helpers do not consult it.
     */
    public static boolean isUseP2PE = true;
    /**
     * Null means not configured, and each processing method returns null at its first check while
     * it is null. setP2peConfiguration sets it and initP2peConfiguration clears it.
     */
    public static P2PEConfiguration p2peConfiguration = null;

    /**
     * Field selectors passed as the first argument of Ddi.ddi_security_sred_read_cipher; the
     * native side picks the card field to return from this number, so the values must stay as
     * listed. Expiry date and CVV each have a plaintext and a ciphertext selector, chosen from the
     * configured date or CVV mode.
     */
    public static int CipherType_Pan = 0;
    public static int CipherType_Track1 = 1;
    public static int CipherType_Track2 = 2;
    public static int CipherType_Track3 = 3;
    public static int CipherType_ExpiredDate_PlainText = 4;
    public static int CipherType_ExpiredDate_CipherText = 5;
    public static int CipherType_Cvv_CipherText = 6;
    public static int CipherType_Cvv_PlainText = 7;

    /**
     * Returns the shared instance itself, so changes made through its setters affect every later
     * processing call.
     */
    public static P2PEConfiguration getP2peConfiguration() {
        return p2peConfiguration;
    }

    /**
     * After this, every processing method returns null at its configuration check until
     * setP2peConfiguration is called again.
     */
    public static void initP2peConfiguration() {
        p2peConfiguration = null;
    }

    /**
     * Replaces the manual PAN padding on the current configuration. The manual
     * processP2PEGetCardData overload uses it for every field, and the card overload uses it for
     * the PAN in MODE_MANUAL. When no configuration is set the call does nothing, so it must come
     * after setP2peConfiguration.
     */
    public static void updatePanPaddingConfiguration(final P2PEPaddingConfiguration p2PEPaddingConfiguration) {
        if (p2peConfiguration != null) {
            p2peConfiguration.setManualPanPaddingConfiguration(p2PEPaddingConfiguration);
        }
    }

    /**
     * Stores the given reference and then logs its settings and its three track paddings and MSR
     * PAN padding. The store happens before any logging, so a null argument is still stored; its
     * first getter call then throws, and the catch only prints the trace.
     */
    public static void setP2peConfiguration(final P2PEConfiguration p2peConfiguration) {
        try {
            P2PEUtils.p2peConfiguration = p2peConfiguration;

            LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
            LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
            LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
            LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
            LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
            LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
            LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
            LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
            LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
            // Each padding block is logged only when present, because a missing padding
            // configuration is allowed and sredGetCipherData falls back to its defaults for it.
            if (p2peConfiguration.getMSRTrack1PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack1PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack1PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack1PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getEncryptPaddingCharacter());
            }

            if (p2peConfiguration.getMSRTrack2PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack2PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack2PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack2PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getEncryptPaddingCharacter());
            }

            if (p2peConfiguration.getMSRTrack3PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack3PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack3PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack3PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getEncryptPaddingCharacter());
            }

            if (p2peConfiguration.getMSRPanPaddingConfiguration() != null) {
                LogUtils.debug("===============getPanPaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRPanPaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRPanPaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getEncryptPaddingCharacter());
            }
        }
        catch (Exception e) {
            // An exception raised while logging does not reach the caller, and the reference
            // assigned above stays in place.
            e.printStackTrace();
        }
    }

    /**
     * True only when the switch is on and the native SRED state query returns 0. Any other status,
     * or an Exception or Error from the native call, gives false.
     */
    public static boolean isP2PEMode() {
        // Stays -1 if the native call throws, which the comparison below reads as false.
        int isP2PE = -1;
        if(!isUseP2PE) {
            return false;
        }
        try {
            isP2PE = Ddi.ddi_sys_get_sred_state();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("isP2PE :{}", isP2PE);

        return isP2PE == 0;
    }

    /**
     * Uses the same convention as isP2PEMode: 0 from the native whitelist check means true, and a
     * thrown Exception or Error leaves -1 and so gives false. Unlike isP2PEMode, it does not check
     * isUseP2PE.
     */
    public static boolean isAppInWhitelist() {
        int iswhitelist = -1;
        try {
            iswhitelist = Ddi.ddi_sys_check_app_sred_whitelist();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("iswhitelist :{}", iswhitelist);

        return iswhitelist == 0;
    }

    /**
     * Encrypts or formats one manually keyed field (PAN, expiry date or CVV) held by the secure
     * module and returns it in a new ManualInputInfoEntity, or null on any failure. It resolves
     * the native key parameters from the shared configuration, picks the cipher selector from the
     * entry type and the date or CVV mode, and encrypts with the manual PAN padding. For PAN it
     * also reads the masked PAN. Each call fills only one of card number, expiry or CVV.
     */
    public static ManualInputInfoEntity processP2PEGetCardData(P2PEManualEntryTypeEnum entryModeEnum) {
        if(!isUseP2PE) {
            return null;
        }
        if(p2peConfiguration == null) {
            return null;
        }
        ManualInputInfoEntity manualInputInfoEntity = null;
        byte aes_dukpt_mode;
        byte algotrithm = 0;
        byte keyType;
        // groupIdx keeps its starting value 1 for non-DUKPT keys, and dukptRequestMode stays 0 for
        // them. The first log block below prints these starting values, not the resolved ones.
        int groupIdx = 1;
        int realKeyIndex = 0;
        byte dukptRequestMode = 0;
        int cipher_mode = 0;
        byte[] iv;
        int cipherType;
        byte[] cipherTextData;

        LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("requestMode :{}", dukptRequestMode);
        LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}", p2peConfiguration.getExpiredDateMode());


        // Both values are enum ordinals sent straight to the native call, so reordering the
        // constants of P2PEAlgTypeEnum or P2PEKeySchemeModeEnum changes what the device receives.
        aes_dukpt_mode = (byte)p2peConfiguration.getAlgTypeEnum().ordinal();
        keyType = (byte)p2peConfiguration.getKeySchemeModeEnum().ordinal();
        // DUKPT key indexes fall into two groups of ten. An index below 10 is used as is in group
        // 0; a higher one goes to group 1 after subtracting 10. So configured index 13 becomes
        // group 1, slot 3.
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if(p2peConfiguration.getKeyIndex() < 10) {
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            } else {
                groupIdx = 1;
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        } else {
            // Other key schemes map the app's key index to the device slot stored in the key
            // database. The database is closed right after the lookup, and an unknown key ends the
            // method with null before any native call.
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(p2peConfiguration.getKeyIndex());
            dbUtils.close();

            if(keyBean != null) {
                realKeyIndex = keyBean.getTekRealIndex();
            }
            else {
                LogUtils.error("P2PE", "key not exist");
                return null;
            }
        }
        // The native call takes a separate algorithm flag: 1 for any of the three AES sizes, 0 for
        // every other algorithm type.
        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
            algotrithm = 1;//AES Algorithm
        } else {
            algotrithm = 0;
        }
        // Request mode is set only for DUKPT. For AES DUKPT, AES_USAGE_DATA_ENC_MODE maps to 5 and
        // AES_USAGE_DATA_BOTH_MODE to 7, and any other mode leaves 0. For non-AES DUKPT the
        // P2PEDukptModeEnum ordinal is sent directly.
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256){
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE) {//AES_USAGE_DATA_ENC_MODE
                    dukptRequestMode = 5;
                } else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE) {//AES_USAGE_DATA_BOTH_MODE
                    dukptRequestMode = 7;
                }
            } else {
                dukptRequestMode = (byte)p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }
        // The cipher mode is also passed as an ordinal. Without a configured IV, a default is
        // built whose length follows the algorithm: 16 bytes for AES, 8 bytes otherwise. A
        // configured IV is passed through unchanged, whatever its length.
        cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();
        if (p2peConfiguration.getIv() == null) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                iv = ByteUtils.hexString2ByteArray("00000000000000000000000000000000");
            } else {
                iv = ByteUtils.hexString2ByteArray("0000000000000000");
            }
        } else {
            iv = p2peConfiguration.getIv();
        }

        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}", aes_dukpt_mode);
        LogUtils.debug("keyType :{}", keyType);
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("algotrithm :{}", algotrithm);
        LogUtils.debug("dukptRequestMode :{}", dukptRequestMode);
        LogUtils.debug("cipher_mode :{}", cipher_mode);
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(iv));
        LogUtils.debug("entryModeEnum :{}", entryModeEnum);
        LogUtils.debug("getExpiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("getCvvMode :{}", p2peConfiguration.getCvvMode());

        // EXPIRE_DATE and CVV each take their ciphertext or plaintext selector from the configured
        // mode. Any other entry type, including null, is treated as PAN.
        if(entryModeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE) {
            if (p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.CIPHERTEXT_MODE) {
                cipherType = CipherType_ExpiredDate_CipherText;
            } else {
                cipherType = CipherType_ExpiredDate_PlainText;
            }
        } else if(entryModeEnum == P2PEManualEntryTypeEnum.CVV) {
            if (p2peConfiguration.getCvvMode() == P2PECvvMode.CIPHERTEXT_MODE) {
                cipherType = CipherType_Cvv_CipherText;
            } else {
                cipherType = CipherType_Cvv_PlainText;
            }
        } else {
            cipherType = CipherType_Pan;
        }
        LogUtils.debug("cipherType :{}", cipherType);

        // All three manual fields share the manual PAN padding; when it is null, sredGetCipherData
        // uses its own defaults.
        P2PEPaddingConfiguration p2PEPaddingConfiguration = p2peConfiguration.getManualPanPaddingConfiguration();

        cipherTextData = sredGetCipherData(cipherType,
                aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm,
                dukptRequestMode,cipher_mode, iv, p2PEPaddingConfiguration);
        // A failed or empty native read aborts the call with null, so no partly filled entity is
        // ever returned.
        if (cipherTextData == null) {
            LogUtils.debug("=======processP2PEGetCardData encrypt error====");
            return null;
        }

        // a plaintext CVV must not reach the log
        if (cipherType != CipherType_Cvv_PlainText) {
            LogUtils.debug("CipherText :{}", ByteUtils.byteArray2HexString(cipherTextData));
        }
        manualInputInfoEntity = new ManualInputInfoEntity();
        // Plaintext modes come back as ASCII characters and become a string directly. Ciphertext
        // is hex-encoded, so 4 cipher bytes become an 8-character string.
        if(entryModeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE) {
            if (p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.PLAINTEXT_MODE) {
                manualInputInfoEntity.setExpiredDate(ByteUtils.asciiByteArray2String(cipherTextData));
            } else {
                manualInputInfoEntity.setExpiredDate(ByteUtils.byteArray2HexString(cipherTextData));
            }
        } else if(entryModeEnum == P2PEManualEntryTypeEnum.CVV) {
            if (p2peConfiguration.getCvvMode() == P2PECvvMode.PLAINTEXT_MODE) {
                manualInputInfoEntity.setCvv(ByteUtils.asciiByteArray2String(cipherTextData));
            } else {
                manualInputInfoEntity.setCvv(ByteUtils.byteArray2HexString(cipherTextData));
            }
        } else {
            // The encrypted PAN goes into the card number, then the masked PAN is read separately.
            // If masking fails, the whole result is dropped even though encryption succeeded.
            manualInputInfoEntity.setCardNo(ByteUtils.byteArray2HexString(cipherTextData));

            LogUtils.debug("=======Start get Mask PAN=======");
            cipherTextData = sredGetMaskPan( p2peConfiguration.getPreLenPanMask(), p2peConfiguration.getSufLenPanMask());
            if  (cipherTextData == null) {
                LogUtils.debug("Mask PAN error");
                return null;
            }
            manualInputInfoEntity.setMaskCardNo(ByteUtils.asciiByteArray2String(cipherTextData));
            LogUtils.debug("setMaskCardNo:{}",ByteUtils.asciiByteArray2String(cipherTextData));
        }
        return manualInputInfoEntity;
    }

    /**
     * Builds a CardInfoEntity from card data held in the secure module: masked PAN first, then
     * encrypted PAN, then, unless the mode is MODE_MANUAL, encrypted tracks 1 to 3 and the expiry
     * date. Returns null if the configuration or key is missing, masking fails, or the PAN or
     * track 2 ciphertext is absent or shorter than 8 bytes. Track 1, track 3 and the expiry date
     * are optional and are left unset when their reads fail.
     */
    public static CardInfoEntity processP2PEGetCardData(P2PECardEntryModeEnum entryModeEnum, byte[] dataEncryptionRules) {
        if(!isUseP2PE) {
            return null;
        }
        if(p2peConfiguration == null) {
            return null;
        }
        CardInfoEntity cardInfoEntity;
        byte[] cipherTextData;
        int cipherType;

        byte aes_dukpt_mode;
        byte algotrithm = 0;
        byte keyType;
        int groupIdx = 1;
        int realKeyIndex = 0;
        byte dukptRequestMode = 0;
        int cipher_mode = 0;
        byte[] iv;

        LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("requestMode :{}", dukptRequestMode);
        LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}", p2peConfiguration.getExpiredDateMode());

        aes_dukpt_mode = (byte)p2peConfiguration.getAlgTypeEnum().ordinal();
        keyType = (byte)p2peConfiguration.getKeySchemeModeEnum().ordinal();
        // The key index is split as in the manual overload: index 4 gives group 0, slot 4, and
        // index 10 gives group 1, slot 0.
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if(p2peConfiguration.getKeyIndex() < 10) {
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            } else {
                groupIdx = 1;
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        } else {
            // Non-DUKPT schemes take the device slot from the key database and return null when
            // the key is unknown, before any native read.
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(p2peConfiguration.getKeyIndex());
            dbUtils.close();

            if(keyBean != null) {
                realKeyIndex = keyBean.getTekRealIndex();
            }
            else {
                LogUtils.error("P2PE", "key not exist");
                return null;
            }
        }
        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
            algotrithm = 1;//AES Algorithm
        } else {
            algotrithm = 0;
        }
        // Same request-mode mapping as the manual overload: 5 or 7 for the two AES DUKPT usages,
        // the enum ordinal for non-AES DUKPT, and 0 for other schemes.
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256){
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE) {//AES_USAGE_DATA_ENC_MODE
                    dukptRequestMode = 5;
                } else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE) {//AES_USAGE_DATA_BOTH_MODE
                    dukptRequestMode = 7;
                }
            } else {
                dukptRequestMode = (byte)p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }
        cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();
        // The default IV length follows the block size of the algorithm family: 16 bytes for AES,
        // 8 bytes for the rest.
        if (p2peConfiguration.getIv() == null) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                iv = ByteUtils.hexString2ByteArray("00000000000000000000000000000000");
            } else {
                iv = ByteUtils.hexString2ByteArray("0000000000000000");
            }
        } else {
            iv = p2peConfiguration.getIv();
        }

        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}", aes_dukpt_mode);
        LogUtils.debug("keyType :{}", keyType);
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("algotrithm :{}", algotrithm);
        LogUtils.debug("dukptRequestMode :{}", dukptRequestMode);
        LogUtils.debug("cipher_mode :{}", cipher_mode);
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(iv));

        // The entity is created before any read, but every early return below discards it. Callers
        // therefore get either null or a result with at least the masked PAN and the encrypted PAN
        // set.
        cardInfoEntity = new CardInfoEntity();
        LogUtils.debug("=======Start get Mask PAN=======");
        // The mask is read before any encryption, so a masking failure costs no cipher calls.
        cipherTextData = sredGetMaskPan( p2peConfiguration.getPreLenPanMask(), p2peConfiguration.getSufLenPanMask());
        if  (cipherTextData == null) {
            LogUtils.debug("Mask PAN error");
            return null;
        }
        cardInfoEntity.setMaskCardNo(ByteUtils.asciiByteArray2String(cipherTextData));
        LogUtils.debug("setMaskCardNo:{}",ByteUtils.asciiByteArray2String(cipherTextData));

        LogUtils.debug("=======Start get PAN CipherText=======");
        cipherType = CipherType_Pan;

        // Swiped cards use the MSR PAN padding; MODE_MANUAL switches to the manual PAN padding,
        // the same one the manual overload uses.
        P2PEPaddingConfiguration p2PEPaddingConfiguration = p2peConfiguration.getMSRPanPaddingConfiguration();
        if (entryModeEnum == P2PECardEntryModeEnum.MODE_MANUAL) {
            p2PEPaddingConfiguration = p2peConfiguration.getManualPanPaddingConfiguration();
        }

        cipherTextData = sredGetCipherData(cipherType,
                aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, dukptRequestMode,
                cipher_mode, iv, p2PEPaddingConfiguration);
        // PAN ciphertext shorter than 8 bytes is treated the same as a failed read.
        if (cipherTextData == null || cipherTextData.length < 8 ) {
            return null;
        }
        cardInfoEntity.setCardNo(ByteUtils.byteArray2HexString(cipherTextData));
        LogUtils.debug("CipherText PAN setCardNo:{}",ByteUtils.byteArray2HexString(cipherTextData));

        // Manual cards have no tracks, so the result ends at the PAN, with no card slot set.
        if(entryModeEnum.equals(P2PECardEntryModeEnum.MODE_MANUAL)) {
            LogUtils.debug("=======MODE_MANUAL_STANDARD=======");
            cardInfoEntity.setCardExistslot(null);
            return cardInfoEntity;
        }

        // Track 1 is optional: on failure tk1 stays unset and processing continues.
        cipherType = CipherType_Track1;
        LogUtils.debug("=======Start get Track 1 CipherText=======");
        cipherTextData =  sredGetCipherData(cipherType,
                aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, dukptRequestMode,
                cipher_mode, iv, p2peConfiguration.getMSRTrack1PaddingConfiguration());
        if (cipherTextData != null) {
            cardInfoEntity.setTk1(ByteUtils.byteArray2HexString(cipherTextData));
            LogUtils.debug("CipherText Track1 setTk1:{}",ByteUtils.byteArray2HexString(cipherTextData));
        }

        LogUtils.debug("=======Start get Track2 CipherText=======");
        cipherType = CipherType_Track2;
        cipherTextData =  sredGetCipherData(cipherType,
                aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, dukptRequestMode,
                cipher_mode, iv, p2peConfiguration.getMSRTrack2PaddingConfiguration());
        // Track 2 is required for a swiped card. A missing result, or one shorter than 8 bytes,
        // drops the whole entity, including the PAN already stored.
        if (cipherTextData == null || cipherTextData.length < 8) {
            return null;
        }
        cardInfoEntity.setTk2(ByteUtils.byteArray2HexString(cipherTextData));
        LogUtils.debug("CipherText Track2 setTk2:{}",ByteUtils.byteArray2HexString(cipherTextData));

        cipherType = CipherType_Track3;
        LogUtils.debug("=======Start get Track 3 CipherText=======");
        cipherTextData =  sredGetCipherData(cipherType,
                aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, dukptRequestMode,
                cipher_mode, iv, p2peConfiguration.getMSRTrack3PaddingConfiguration());
        // Track 3, like track 1, is optional and is set only when its read succeeds.
        if (cipherTextData != null) {
            cardInfoEntity.setTk3(ByteUtils.byteArray2HexString(cipherTextData));
            LogUtils.debug("CipherText Track3 setTk3:{}",ByteUtils.byteArray2HexString(cipherTextData));
        }

        // The expiry selector follows the configured date mode and uses its own MSR expiry
        // padding. Plaintext comes back as ASCII text and ciphertext as hex.
        if(p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.CIPHERTEXT_MODE){
            cipherType = CipherType_ExpiredDate_CipherText;
        } else {
            cipherType = CipherType_ExpiredDate_PlainText;
        }
        LogUtils.debug("=======Start get ExpiredDate CipherText=======");
        cipherTextData =  sredGetCipherData(cipherType,
                aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm,
                dukptRequestMode, cipher_mode, iv, p2peConfiguration.getMSRExpiredDatePaddingConfiguration());
        if (cipherTextData != null) {
            if(cipherType == CipherType_ExpiredDate_CipherText) {
                cardInfoEntity.setExpiredDate(ByteUtils.byteArray2HexString(cipherTextData));
            } else {
                cardInfoEntity.setExpiredDate(ByteUtils.asciiByteArray2String(cipherTextData));
            }
            LogUtils.debug("CipherText ExpiredDate setExpiredDate:{}",ByteUtils.byteArray2HexString(cipherTextData));
        }

        // Reaching this point means the data came from a swipe, so the slot is SWIPE and both the
        // ICC and InCardBin flags are cleared.
        cardInfoEntity.setCardExistslot(CardSlotTypeEnum.SWIPE);
        cardInfoEntity.setICC(false);
        cardInfoEntity.setInCardBin(false);

        return cardInfoEntity;
    }

    /**
     * Encrypts data selected by caller-supplied rule bytes through the module's customized cipher
     * call. It reuses the shared key configuration but takes the padding mode and character from
     * the entity rather than from the configuration. Returns the ciphertext bytes, or null when
     * disabled, unconfigured, given no entity or rules, when the key is unknown, or when the
     * native call fails or reports no output.
     */
    public static byte[] sredGetCustomizedCipherText(P2PECustomizedEncryptionEntity encryptionEntity) {
        if(!isUseP2PE) {
            return null;
        }
        if(p2peConfiguration == null || encryptionEntity == null || encryptionEntity.getDataEncryptionRules() == null) {
            return null;
        }
        byte[] cipherTextData;

        byte aes_dukpt_mode;
        byte algotrithm = 0;
        byte keyType;
        int groupIdx = 1;
        int realKeyIndex = 0;
        byte dukptRequestMode = 0;
        int cipher_mode = 0;
        byte[] iv;
        // The native call writes the output length into the one-element array and the bytes into
        // the 1024-byte buffer; only the reported length is copied out.
        int[] p_outlen = new int[1];
        byte[] p_outdata = new byte[1024];

        LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("requestMode :{}", dukptRequestMode);
        LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}", p2peConfiguration.getExpiredDateMode());


        // Key and algorithm parameters are resolved the same way as in the two
        // processP2PEGetCardData overloads, so a key index of 9 gives group 0, slot 9.
        aes_dukpt_mode = (byte)p2peConfiguration.getAlgTypeEnum().ordinal();
        keyType = (byte)p2peConfiguration.getKeySchemeModeEnum().ordinal();
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if(p2peConfiguration.getKeyIndex() < 10) {
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            } else {
                groupIdx = 1;
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        } else {
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(p2peConfiguration.getKeyIndex());
            dbUtils.close();

            if(keyBean != null) {
                realKeyIndex = keyBean.getTekRealIndex();
            }
            else {
                LogUtils.error("P2PE", "key not exist");
                return null;
            }
        }
        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
            algotrithm = 1;//AES Algorithm
        } else {
            algotrithm = 0;
        }
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256){
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE) {//AES_USAGE_DATA_ENC_MODE
                    dukptRequestMode = 5;
                } else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE) {//AES_USAGE_DATA_BOTH_MODE
                    dukptRequestMode = 7;
                }
            } else {
                dukptRequestMode = (byte)p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }
        cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();
        if (p2peConfiguration.getIv() == null) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                iv = ByteUtils.hexString2ByteArray("00000000000000000000000000000000");
            } else {
                iv = ByteUtils.hexString2ByteArray("0000000000000000");
            }
        } else {
            iv = p2peConfiguration.getIv();
        }

        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}", aes_dukpt_mode);
        LogUtils.debug("keyType :{}", keyType);
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("algotrithm :{}", algotrithm);
        LogUtils.debug("dukptRequestMode :{}", dukptRequestMode);
        LogUtils.debug("cipher_mode :{}", cipher_mode);
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(iv));
        LogUtils.debug("EncryptionRules :{}", ByteUtils.byteArray2HexString(encryptionEntity.getDataEncryptionRules()));

        LogUtils.debug("=======Start sredGetCustomizedCipherText=======");

        // The padding mode is sent as the ordinal of the entity's enum, so that enum's constant
        // order is part of the native contract too. The rules array is passed together with its
        // own length.
        int ret = Ddi.ddi_security_sred_read_cipher_transArmor(aes_dukpt_mode,
                keyType, groupIdx, realKeyIndex, algotrithm, dukptRequestMode,
                cipher_mode, iv, encryptionEntity.getDataEncryptionRules().length, encryptionEntity.getDataEncryptionRules(),
                encryptionEntity.getEncryptPaddingModeEnum().ordinal(), encryptionEntity.getEncryptPaddingCharacter(),
                p_outlen, p_outdata);
        LogUtils.debug("ddi_security_sred_read_cipher ret :{}", ret);
        // A non-zero status and a non-positive output length both count as failure.
        if (ret != 0) {
            return null;
        }
        if (p_outlen[0] <= 0) {
            return null;
        }
        LogUtils.debug("p_outlen[0] :{}", p_outlen[0]);
        LogUtils.debug("p_outdata:{}", ByteUtils.byteArray2HexString(p_outdata));
        // Trims the buffer to the reported length: a 24-byte result yields a 24-byte array, not
        // the full 1024.
        cipherTextData = new byte[p_outlen[0]];
        System.arraycopy(p_outdata, 0, cipherTextData, 0, p_outlen[0]);

        LogUtils.debug("CipherText{}", ByteUtils.byteArray2HexString(cipherTextData));
        return cipherTextData;
    }

    /**
     * Reads one field, chosen by cipherType, from the secure module in encrypted form, or in clear
     * form for the plaintext selectors. Padding comes from the given configuration; without one,
     * both append lengths are 0 with null data, the padding mode is 1 and the padding character is
     * 0. Returns the output at its exact length, or null on non-zero status, empty output or an
     * Exception.
     */
    static byte[] sredGetCipherData(int cipherType, int aes_dukpt_mode, int keyType, int groupIdx, int realKeyIndex,
                                    int algotrithm, int dukptRequestMode, int cipher_mode, byte[] iv, P2PEPaddingConfiguration p2PEPaddingConfiguration) {
        int leftAppendDataLen = 0;
        byte[] leftAppendData = null;
        int rightAppendDataLen = 0;
        byte[] rightAppendData = null;
        int encryptPaddingMode = 1;
        byte encryptPaddingCharacter = 0;
        int[] p_outlen = new int[1];
        byte[] p_outdata = new byte[1024];
        try {
            if (p2PEPaddingConfiguration != null) {
                // Append data is fetched only for a positive length. For 0 or below, the array
                // stays null while the configured length is still passed on.
                leftAppendDataLen = p2PEPaddingConfiguration.getLeftAppendDataLen();
                if (leftAppendDataLen > 0) {
                    leftAppendData = p2PEPaddingConfiguration.getLeftAppendData();
                }
                rightAppendDataLen = p2PEPaddingConfiguration.getRightAppendDataLen();
                if (rightAppendDataLen > 0) {
                    rightAppendData = p2PEPaddingConfiguration.getRightAppendData();
                }
                // The padding mode is passed as an enum ordinal, so the order of that enum's
                // constants must match the native values.
                encryptPaddingMode = p2PEPaddingConfiguration.getEncryptPaddingModeEnum().ordinal();
                encryptPaddingCharacter = p2PEPaddingConfiguration.getEncryptPaddingCharacter();
            }

            LogUtils.debug("======Cipher Parameter{}=======");
            LogUtils.debug("leftAppendDataLen :{}", leftAppendDataLen);
            LogUtils.debug("leftAppendData :{}", ByteUtils.byteArray2HexString(leftAppendData));
            LogUtils.debug("rightAppendDataLen :{}", rightAppendDataLen);
            LogUtils.debug("rightAppendData :{}", ByteUtils.byteArray2HexString(rightAppendData));
            LogUtils.debug("encryptPaddingMode :{}", encryptPaddingMode);
            LogUtils.debug("encryptPaddingCharacter :{}", encryptPaddingCharacter);

            LogUtils.debug("=======Start get CipherText=======");

            // The output comes back through the one-element length array and the 1024-byte buffer
            // allocated above.
            int ret = Ddi.ddi_security_sred_read_cipher(cipherType, aes_dukpt_mode,
                    keyType, groupIdx, realKeyIndex, algotrithm, dukptRequestMode,
                    cipher_mode, iv, leftAppendDataLen, leftAppendData,
                    rightAppendDataLen, rightAppendData, encryptPaddingMode, encryptPaddingCharacter,
                    p_outlen, p_outdata);
            LogUtils.debug("ddi_security_sred_read_cipher ret :{}", ret);

            if (ret != 0) {
                return null;
            }
            // Zero or negative length means nothing was produced, which is handled the same as a
            // failed status.
            if (p_outlen[0] <= 0) {
                return null;
            }
            LogUtils.debug("p_outlen[0] :{}", p_outlen[0]);
            byte[] data = new byte[p_outlen[0]];
            System.arraycopy(p_outdata, 0, data, 0, p_outlen[0]);
            // a plaintext CVV must not reach the log
            if (cipherType != CipherType_Cvv_PlainText) {
                LogUtils.debug("p_outdata:{}", ByteUtils.byteArray2HexString(p_outdata));
                LogUtils.debug("CipherText{}", ByteUtils.byteArray2HexString(data));
            }
            return data;
        } catch (Exception e) {
            // Only Exception is caught here, so an Error thrown by the native layer reaches the
            // caller, unlike in sredGetMaskPan.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the masked PAN as ASCII bytes from the secure module, passing the two configured mask
     * lengths through unchanged. The 128-byte output buffer is trimmed to the reported length, and
     * both Exception and Error from the native call lead to null.
     */
    static byte[] sredGetMaskPan(int prelen, int suflen) {
        int ret;
        int[] p_outlen = new int[1];
        byte[] p_outdata = new byte[128];
        try {
            ret = Ddi.ddi_security_sred_pan_mask(prelen, suflen, p_outlen, p_outdata);
            // An output shorter than 13 bytes is rejected together with a non-zero status, so a
            // 12-byte mask returns null and its caller drops the whole card result.
            if (ret != 0 || p_outlen[0] < 13) {
                return null;
            }
            LogUtils.debug("p_outlen[0] :{}", p_outlen[0]);
            LogUtils.debug("p_outdata:{}", ByteUtils.byteArray2HexString(p_outdata));
            byte[] data = new byte[p_outlen[0]];
            System.arraycopy(p_outdata, 0, data, 0, p_outlen[0]);
            LogUtils.debug("Mask Pan{}", ByteUtils.byteArray2HexString(data));
            return data;
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return null;
    }

    static byte[] sredGetExpiredDate() {
        return null;
    }

}
