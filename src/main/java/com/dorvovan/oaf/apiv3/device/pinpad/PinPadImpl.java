/*
 * The terminal's built-in pinpad: keys live in the secure processor behind the Ddi interface,
 * addressed by region and slot, and the key store (DBUtils) records which slot each work key of a
 * master key index takes. A work key of master key index i of type MAC, PIN, data or encryption
 * takes slot i * 4 + 0, 1, 2 or 3 (PinPadUtils), the rule SecureKeyEntryUtil and NetsKeyUtil
 * follow. Ciphers, MACs, DUKPT and RSA run in the secure processor too; PIN, text and card entry
 * read what the cardholder types on its keypad; the external PIN pad, P2PE and the signature pad
 * go to ExtPinPadImpl, P2PEUtils and ElecSignDevice.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.device.ElecSignDevice;
import com.dorvovan.libtr34.Tr34Process;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadKeyAlgTypeEnum;
import com.dorvovan.oaf.apiv3.device.extpinpad.LcdAlignEnum;
import com.dorvovan.oaf.apiv3.device.extpinpad.LcdDisplayModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver;
import com.dorvovan.oaf.apiv3.executor.ExecutorFactory;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.EtPinpadTr31Cipher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

class PinPadImpl implements PinPad {

    /** Failure result of the int methods. */
    static final int RESULT_FAIL = -1;
    /** A keypad entry or key load that saw no input in time. */
    static final int RESULT_TIMEOUT = -3;
    /** A key load stopped by cancelLoadKey. */
    static final int RESULT_CANCELLED = -4;
    /** Master key index that secure key entry writes (PinPad names none). */
    static final int SECURE_ENTRY_KEY_INDEX = 0;
    /** Serial port on which a key loading device sends keys. */
    static final int KEY_LOAD_PORT = 0;
    /** Length of the nonces the TR-34 requests ask the device for. */
    private static final int TR34_NONCE_LEN = 16;
    /** PIN lengths the keypad takes. */
    private static final int PIN_MIN_LEN = 4;
    private static final int PIN_MAX_LEN = 12;

    private final Context mContext;
    private AlgorithmModeEnum mAlgorithmMode = AlgorithmModeEnum.DES;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private byte[] mCipherIv;
    private volatile boolean mLoadKeyCancelled;
    private final AtomicBoolean mInputting = new AtomicBoolean();
    private volatile P2PEManualEntryTypeEnum mManualEntryType = P2PEManualEntryTypeEnum.PAN;
    private volatile int mEpsKeyIndex = -1;
    private volatile ExtPinPad mExtPinPad;
    private DukptAlgorithmModeEnum mDukptAlgorithmMode = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum mDukptAesKeyType;
    /** The working key type given at each DUKPT key index's injection (null: none given). */
    private final Map<Integer, DukptAESGenerateKeyTypeEnum> mDukptKeyTypes = new HashMap<>();

    PinPadImpl(Context context) {
        mContext = context;
    }

    @Override
    public int initPinPad(PinPadTypeEnum padType) {
        if (padType != PinPadTypeEnum.INTERNAL) {
            return RESULT_FAIL;
        }
        int[] handle = new int[10];
        if (Ddi.ddi_pinpad_opendevice(0, handle) != 0) {
            return RESULT_FAIL;
        }
        Ddi.ddi_pinpad_closedevice(0, handle);
        return 0;
    }

    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algorithmMode) {
        mAlgorithmMode = algorithmMode;
    }

    @Override
    public void setCipherMode(CipherModeEnum cipherModeEnum) {
        mCipherMode = cipherModeEnum;
    }

    @Override
    public void setCipherInitializationVector(byte[] initVector) {
        mCipherIv = initVector;
    }

    /** The Bseed key is deciphered under the KEK whose index is keyVersion, with the IV set before. */
    @Override
    public int writeBseedKey(int keyIndex, byte[] keyBlock, int keyLen, int keyVersion) {
        try {
            return NetsKeyUtil.writeBseedKey(keyVersion, keyIndex, Arrays.copyOf(keyBlock, keyLen), mCipherIv);
        } catch (Exception e) {
            LogUtils.error("writeBseedKey", e);
            return RESULT_FAIL;
        }
    }

    /** The GKM key is deciphered under the KEK whose index is keyVersion, with the IV set before. */
    @Override
    public int writeGkmKey(int keyIndex, byte[] keyData, int keyLength, int keyVersion) {
        try {
            return NetsKeyUtil.writeGkmKey(keyVersion, keyIndex, Arrays.copyOf(keyData, keyLength), mCipherIv);
        } catch (Exception e) {
            LogUtils.error("writeGkmKey", e);
            return RESULT_FAIL;
        }
    }

    /** Enciphers with master key keyIndex in the cipher mode set before; data is zero-padded to whole blocks. */
    @Override
    public byte[] encryptByMKey(int keyIndex, byte[] data, int length) {
        return calcByKey(Ddi.KEY_REGION_MASTER, keyIndex, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT, data, length);
    }

    /** Enciphers with the track data key (TDKEY) of master key keyIndex, as encryptByMKey. */
    @Override
    public byte[] encryptTrackData(int keyIndex, byte[] data, int length) {
        return calcByKey(Ddi.KEY_REGION_WORK, workKeySlot(keyIndex, WorkKeyTypeEnum.TDKEY), DesKeyModeEnum.KEY_ALL,
                CalcModeEnum.ENCRYPT, data, length);
    }

    @Override
    public int writeMKey(int keyIndex, byte[] keyData, int keyLength) {
        return injectMasterKey(keyIndex, -1, keyData, keyLength, 0);
    }

    @Override
    public int writeMKey(int keyIndex, byte[] keyData, int keyLength, int keyVersion) {
        return injectMasterKey(keyIndex, -1, keyData, keyLength, 0);
    }

    /** The TEK is the master key at tekIndex. */
    @Override
    public int writeMkeyByTek(int keyIndex, byte[] keyData, int keyLength, int tekIndex) {
        return injectMasterKey(keyIndex, tekIndex, keyData, keyLength, 0);
    }

    /** The envelope is the key and its check value, enciphered under getTransportKey's RSA key. */
    @Override
    public int writeMkeyBySecretData(int keyIndex, AlgorithmModeEnum algorithmModeEnum, int keyLength, int keyVersion,
                                     int keyEnvelopeLen, byte[] keyEnvelope, int checkValueLen) {
        if (!isMasterIndex(keyIndex) || keyEnvelope == null || keyEnvelopeLen > keyEnvelope.length) {
            return RESULT_FAIL;
        }
        int alg = algorithmModeEnum == AlgorithmModeEnum.AES ? Ddi.KEY_ALG_AES : Ddi.KEY_ALG_DES;
        int ret = Ddi.ddi_innerkey_inject_envelope(keyIndex, alg, Arrays.copyOf(keyEnvelope, keyEnvelopeLen),
                keyLength, checkValueLen);
        if (ret == 0) {
            recordMasterKey(keyIndex);
        }
        return ret;
    }

    /** keyData: the DUKPT key enciphered under the clear transportKey (of the DUKPT algorithm), ECB or CBC with a zero IV. */
    @Override
    public int dukptKeyInjectByTransportKey(int keyIndex, int keyVersion, DukptAESGenerateKeyTypeEnum generateKeyType,
                                            DukptKeyTypeEnum dukptKeyTypeEnum, CipherTypeEnum cipherTypeEnum, byte[] ksn,
                                            byte[] transportKey, byte[] keyData) {
        if (transportKey == null || cipherTypeEnum == null) {
            return RESULT_FAIL;
        }
        int unwrap = cipherTypeEnum == CipherTypeEnum.CBC ? Ddi.UNWRAP_DECRYPT_CBC : Ddi.UNWRAP_DECRYPT_ECB;
        return injectDukpt(keyIndex, dukptKeyTypeEnum, generateKeyType, ksn, keyData, transportKey, -1, -1, unwrap);
    }

    /** A new RSA key pair for the master key index; returns its public key (X.509 encoding). */
    @Override
    public byte[] getTransportKey(int keyIndex, TransportKeyTypeEnum transportKeyTypeEnum, String volume, byte[] data) {
        if (!isMasterIndex(keyIndex)) {
            return null;
        }
        byte[] out = new byte[1024];
        int[] outLen = new int[1];
        int bits = transportKeyTypeEnum == TransportKeyTypeEnum.RSA_1024 ? 1024 : 2048;
        if (Ddi.ddi_innerkey_get_transport_key(keyIndex, bits, out, outLen) != 0) {
            return null;
        }
        return Arrays.copyOf(out, outLen[0]);
    }

    @Override
    public int initExternalPinPadComm(int port, SerialCfgEntity serialCfg) {
        ExtPinPad extPinPad = APIProxy.getDeviceEngine(mContext).getExtPinPad();
        extPinPad.initExtPinPad(port, serialCfg);
        mExtPinPad = extPinPad;
        return 0;
    }

    @Override
    public int initExternalPinPadComm(CommInterface iCommDev) {
        if (iCommDev == null) {
            return RESULT_FAIL;
        }
        ExtPinPadImpl extPinPad = (ExtPinPadImpl) APIProxy.getDeviceEngine(mContext).getExtPinPad();
        extPinPad.initExtPinPad(iCommDev);
        mExtPinPad = extPinPad;
        return 0;
    }

    @Override
    public String externalPinPadGetSn() {
        String sn = mExtPinPad == null ? null : mExtPinPad.extPinPadGetSn();
        return sn == null || sn.isEmpty() ? null : sn;
    }

    /** Shows the text on the line (from 1) with the backlight on; the text stays until replaced, whatever timeout. */
    @Override
    public int externalPinPadDisp(int line, int timeout, boolean beep, byte[] data) {
        if (mExtPinPad == null) {
            return RESULT_FAIL;
        }
        int ret = mExtPinPad.lcdShowText(line, 0, true, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.LEFT, data);
        if (ret == 0 && beep) {
            mExtPinPad.beep(true);
        }
        return ret;
    }

    /**
     * The entered key goes to master key SECURE_ENTRY_KEY_INDEX. With protection on, the result is
     * -7012 while no manager password is set (set them first) and -7013 after (verify them).
     */
    @Override
    public int initPinPadSecureKeyEntry(boolean protection, int maxSwipeTimes, SecureEntryKeyTypeEnum keyEntryType,
                                        KeyComponentNumEnum componentNum, SecureKeyEntryLenEnum keyLen) {
        int components = componentNum == KeyComponentNumEnum.SINGLE_COMPONENT ? 1 : 2;
        return SecureKeyEntryUtil.initPinpadSecureKeyEntry(protection, SECURE_ENTRY_KEY_INDEX, keyEntryType, components);
    }

    @Override
    public int setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum secureKeyEntryMode) {
        return SecureKeyEntryUtil.setPinpadSecureKeyEntryMode(secureKeyEntryMode);
    }

    @Override
    public int exitPinPadSecureKeyEntryMode() {
        return SecureKeyEntryUtil.exitSecureKeyEntry();
    }

    /** Writes the key made of the entered components; returns its 4-byte check value. */
    @Override
    public byte[] writeSecureEntryKey() {
        byte[] kcv = new byte[4];
        if (Ddi.ddi_secure_entry_key_write(kcv) < 0) {
            return null;
        }
        recordMasterKey(SECURE_ENTRY_KEY_INDEX);
        return kcv;
    }

    /** Sets the keypad's key rectangles; returns the digits in the order the keys show them. */
    @Override
    public byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyLayoutEntity pinpadSecureKeyLayoutEntity) {
        return keypadLayout(pinpadSecureKeyLayoutEntity, false);
    }

    /** Waits up to timeout seconds for the component; the listener gets its check value. */
    @Override
    public int inputSecureKeyComponent(int timeout, KeyComponentInputMode componentInputMode,
                                       OnPinpadSecureKeyComponentEntryListener listener) {
        if (componentInputMode == null || listener == null) {
            return RESULT_FAIL;
        }
        secureEntry(timeout, () -> SecureKeyEntryUtil.processKeyComponent(componentInputMode.ordinal()),
                kcv -> listener.onInputResult(kcv != null ? 0 : RESULT_FAIL, kcv),
                code -> listener.onInputResult(code, null));
        return 0;
    }

    @Override
    public boolean deleteMKey(int keyIndex) {
        return Ddi.ddi_innerkey_delete(Ddi.KEY_REGION_MASTER, keyIndex) == 0;
    }

    @Override
    public boolean deleteWKey(int keyIndex, WorkKeyTypeEnum keyType) {
        return keyType != null && Ddi.ddi_innerkey_delete(Ddi.KEY_REGION_WORK, workKeySlot(keyIndex, keyType)) == 0;
    }

    /** keyData: the work key enciphered (AES, ECB) under master key keyIndex, then its check value. */
    @Override
    public int writeAesWkey(int keyIndex, WorkKeyTypeEnum keyType, byte[] keyData, int checkValueLength) {
        return injectWorkKey(keyIndex, keyType, keyData, checkValueLength, Ddi.KEY_ALG_AES);
    }

    /** keyData: the work key enciphered (triple DES, ECB) under master key keyIndex, then its check value. */
    @Override
    public int writeWKey(int keyIndex, WorkKeyTypeEnum keyType, byte[] keyData, int checkValueLength) {
        return injectWorkKey(keyIndex, keyType, keyData, checkValueLength, Ddi.KEY_ALG_DES);
    }

    /** The work key is deciphered under the KEK whose index is kekVersion. */
    @Override
    public int writeWKeyByKek(int keyIndex, byte[] wKeyData, int wKeyLength, int kekVersion, WorkKeyTypeEnum wKeyType,
                              DecryptKeyAlgorithmEnum algorithm) {
        if (keyIndex < 0 || wKeyType == null || wKeyData == null || wKeyLength > wKeyData.length) {
            return RESULT_FAIL;
        }
        int slot = workKeySlot(keyIndex, wKeyType);
        int ret = NetsKeyUtil.writeWKeyByKek(kekVersion, wKeyData, wKeyLength, slot, algorithm);
        if (ret == 0) {
            recordWorkKey(keyIndex, wKeyType, slot);
        }
        return ret;
    }

    /** The KEK is deciphered under the master key whose index is keyVersion. */
    @Override
    public int writeKek(int keyIndex, byte[] keyData, int keyLength, int keyVersion, DecryptKeyAlgorithmEnum algorithm) {
        if (keyData == null || keyLength > keyData.length) {
            return RESULT_FAIL;
        }
        int ret = NetsKeyUtil.writeKek(keyIndex, keyData, keyLength, keyVersion, algorithm);
        if (ret == 0) {
            recordMasterKey(keyIndex);
        }
        return ret;
    }

    /**
     * keyData: the GKM key index and the Bseed key index (one byte each); deriveData: CSN (8
     * bytes), CAN (8) and TRN/CRN (16). The cipher mode and IV are the ones set before. With
     * checkValueLength above 0 the new key must have that check value, else it is removed.
     */
    @Override
    public int generateSessionKey(int keyIndex, WorkKeyTypeEnum keyType, byte[] keyData, byte[] deriveData,
                                  byte[] checkValue, int deriveDataLength, int checkValueLength, CalcModeEnum calcMode) {
        if (keyType == null || keyData == null || keyData.length < 2 || deriveData == null || deriveDataLength < 32
                || deriveData.length < 32) {
            return RESULT_FAIL;
        }
        int ret = NetsKeyUtil.generateSessionKey(keyData[0] & 0xff, keyData[1] & 0xff,
                Arrays.copyOfRange(deriveData, 0, 8), Arrays.copyOfRange(deriveData, 8, 16),
                Arrays.copyOfRange(deriveData, 16, 32), mCipherIv, keyType, keyIndex, mCipherMode, calcMode);
        if (ret == 0 && checkValueLength > 0) {
            byte[] kcv = calcWKeyKCV(keyIndex, keyType);
            if (kcv == null || checkValue == null || checkValueLength > Math.min(kcv.length, checkValue.length)
                    || !Arrays.equals(Arrays.copyOf(kcv, checkValueLength), Arrays.copyOf(checkValue, checkValueLength))) {
                deleteWKey(keyIndex, keyType);
                return RESULT_FAIL;
            }
        }
        return ret;
    }

    /** The typed text (ASCII) goes to the listener; NUMBER and AMOUNT (minor units) take digits only. */
    @Override
    public int inputText(int timeout, OnPinPadInputListener listener, InputModeEnum inputMode) {
        if (listener == null || inputMode == null) {
            return RESULT_FAIL;
        }
        return keypadEntry(() -> {
            byte[] out = new byte[256];
            int n = Ddi.ddi_keypad_input(0, timeout * 1000, out);
            String text = n < 0 ? null : new String(out, 0, n, StandardCharsets.US_ASCII);
            int code = n < 0 ? n : inputMode != InputModeEnum.TEXT && !text.matches("[0-9]*") ? RESULT_FAIL : 0;
            return () -> listener.onInputResult(code, code == 0 ? text.getBytes(StandardCharsets.US_ASCII) : null);
        });
    }

    /**
     * The cardholder keys in the field setManualEntryTypeMode chose. In P2PE mode it stays in the
     * secure processor and the listener gets P2PEUtils' entity (ciphertext, masked card number),
     * else the typed value.
     */
    @Override
    public int manualInput(int timeout, OnPinPadManualInputListener listener) {
        if (listener == null) {
            return RESULT_FAIL;
        }
        P2PEManualEntryTypeEnum type = mManualEntryType;
        return keypadEntry(() -> {
            ManualInputInfoEntity info = null;
            int code;
            if (P2PEUtils.isP2PEMode()) {
                code = Ddi.ddi_security_sred_manual_input(type.ordinal(), timeout * 1000);
                info = code == 0 ? P2PEUtils.processP2PEGetCardData(type) : null;
            } else {
                byte[] out = new byte[32];
                code = Ddi.ddi_keypad_input(type.ordinal() + 1, timeout * 1000, out);
                if (code >= 0) {
                    String value = new String(out, 0, code, StandardCharsets.US_ASCII);
                    info = new ManualInputInfoEntity();
                    if (type == P2PEManualEntryTypeEnum.EXPIRE_DATE) {
                        info.setExpiredDate(value);
                    } else if (type == P2PEManualEntryTypeEnum.CVV) {
                        info.setCvv(value);
                    } else {
                        info.setCardNo(value);
                    }
                }
            }
            int result = code < 0 ? code : info == null ? RESULT_FAIL : 0;
            ManualInputInfoEntity entity = info;
            return () -> listener.onManualInputResult(result, entity);
        });
    }

    /** The keyed-in card number; in P2PE mode it stays in the secure processor and the listener gets it masked. */
    @Override
    public int inputCardNumber(int timeout, OnPinPadCardNumberInputListener listener) {
        if (listener == null) {
            return RESULT_FAIL;
        }
        return keypadEntry(() -> {
            String cardNo = null;
            int code;
            if (P2PEUtils.isP2PEMode()) {
                code = Ddi.ddi_security_sred_manual_input(0, timeout * 1000);
                P2PEConfiguration cfg = P2PEUtils.getP2peConfiguration();
                byte[] masked = code < 0 ? null : P2PEUtils.sredGetMaskPan(cfg == null ? 6 : cfg.getPreLenPanMask(),
                        cfg == null ? 4 : cfg.getSufLenPanMask());
                cardNo = masked == null ? null : new String(masked, StandardCharsets.US_ASCII);
            } else {
                byte[] out = new byte[32];
                code = Ddi.ddi_keypad_input(1, timeout * 1000, out);
                cardNo = code < 0 ? null : new String(out, 0, code, StandardCharsets.US_ASCII);
            }
            int result = code < 0 ? code : cardNo == null ? RESULT_FAIL : 0;
            String number = cardNo;
            return () -> listener.onCardNumberResult(result, number);
        });
    }

    /** The listener gets the PIN as plaintext ISO 9564 format 2 block, for the chip card to verify. */
    @Override
    public int inputOfflinePin(int[] inputResult, int timeout, OnPinPadInputListener listener) {
        return pinEntry(inputResult, timeout, 2, "", -1, null, listener);
    }

    /**
     * The listener gets the PIN block of the format (ISO 9564) for the PAN, enciphered under the
     * PIN key of master key keyIndex (format 4 needs an AES PIN key); inputResult[0] the PIN length.
     */
    @Override
    public int inputOnlinePin(int[] inputResult, int timeout, String pan, int keyIndex, PinAlgorithmModeEnum algoMode,
                              OnPinPadInputListener listener) {
        if (pan == null || algoMode == null || keyIndex < 0) {
            return RESULT_FAIL;
        }
        return pinEntry(inputResult, timeout, algoMode.ordinal(), pan, workKeySlot(keyIndex, WorkKeyTypeEnum.PINKEY),
                null, listener);
    }

    /** As the String form, pan holding the PAN's ASCII digits. */
    @Override
    public int inputOnlinePin(int[] retValue, int timeout, byte[] pan, int keyIndex, PinAlgorithmModeEnum algoMode,
                              OnPinPadInputListener listener) {
        return pan == null ? RESULT_FAIL : inputOnlinePin(retValue, timeout, new String(pan, StandardCharsets.US_ASCII),
                keyIndex, algoMode, listener);
    }

    /** The PIN block (ISO 9564 format 1) is enciphered under the session key encSK, itself enciphered under PIN key keyIndex. */
    @Override
    public int inputOnlinePinEps(int[] inputResult, int timeout, byte[] encSK, int keyIndex, OnPinPadInputListener listener) {
        if (encSK == null || keyIndex < 0) {
            return RESULT_FAIL;
        }
        return pinEntry(inputResult, timeout, 1, "", workKeySlot(keyIndex, WorkKeyTypeEnum.PINKEY), encSK, listener);
    }

    /** PIN entry only: the PIN stays in the secure processor for EpsCalPinBlock until EpsClosePinpad. */
    @Override
    public int EpsInputOnlinePin(int[] inputResult, int timeout, int keyIndex, OnEpsPinPadInputListener listener) {
        if (listener == null || keyIndex < 0) {
            return RESULT_FAIL;
        }
        return keypadEntry(() -> {
            int ret = Ddi.ddi_pin_entry(PIN_MIN_LEN, PIN_MAX_LEN, timeout * 1000);
            if (ret >= 0) {
                mEpsKeyIndex = keyIndex;
                if (inputResult != null && inputResult.length > 0) {
                    inputResult[0] = ret;
                }
            }
            return () -> listener.onInputResult(Math.min(ret, 0), Math.max(ret, 0));
        });
    }

    /** As inputOnlinePin for the PAN of the card the secure processor holds in P2PE mode. */
    @Override
    public int inputOnlinePinP2PE(int[] retValue, int timeout, int keyIndex, PinAlgorithmModeEnum algoMode,
                                  OnPinPadInputListener listener) {
        if (!P2PEUtils.isP2PEMode() || algoMode == null || keyIndex < 0) {
            return RESULT_FAIL;
        }
        return pinEntry(retValue, timeout, algoMode.ordinal(), null, workKeySlot(keyIndex, WorkKeyTypeEnum.PINKEY),
                null, listener);
    }

    /**
     * PIN entry (4 to 12 digits) on the external PIN pad: inputModel its key algorithm (0 DES, 1
     * SM4, 2 AES), algoMode the PIN block format; the listener gets the pad's PIN block.
     */
    @Override
    public int inputPinExternal(int inputModel, int timeout, int keyIndex, String pan, int algoMode,
                                OnPinPadInputListener listener) {
        if (mExtPinPad == null || listener == null || inputModel < 0 || inputModel >= ExtPinPadKeyAlgTypeEnum.values().length
                || algoMode < 0 || algoMode >= PinAlgorithmModeEnum.values().length) {
            return RESULT_FAIL;
        }
        return mExtPinPad.inputPin(keyIndex, ExtPinPadKeyAlgTypeEnum.values()[inputModel],
                PinAlgorithmModeEnum.values()[algoMode], PIN_MIN_LEN, PIN_MAX_LEN, pan, timeout, listener::onInputResult);
    }

    @Override
    public boolean cancelInput() {
        if (!mInputting.get()) {
            return false;
        }
        Ddi.ddi_keypad_cancel();
        return true;
    }

    @Override
    public boolean isInputting() {
        return mInputting.get();
    }

    @Override
    public void setPinKeyboardMode(PinKeyboardModeEnum mode) {
        SecureKeyEntryUtil.setRandomMode(mode == PinKeyboardModeEnum.RANDOM ? 1 : 0);
    }

    @Override
    public void setPinKeyboardViewMode(PinKeyboardViewModeEnum mode) {
        Ddi.ddi_pin_set_keyboard(0, mode == PinKeyboardViewModeEnum.HALF_SCREEN ? 1 : 0);
    }

    @Override
    public void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum mode) {
        Ddi.ddi_pin_set_keyboard(1, mode == PinKeyboardPinMaskModeEnum.NO_MASK ? 1 : 0);
    }

    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum clearMode) {
        Ddi.ddi_pin_set_keyboard(2, clearMode == PinKeyboardClearModeEnum.CLEAR_LAST ? 1 : 0);
    }

    /** Sets the PIN keypad's key rectangles; returns the digits in the order the keys show them. */
    @Override
    public byte[] setPinpadLayout(PinpadLayoutEntity pinpadLayoutEntity) {
        return keypadLayout(pinpadLayoutEntity, false);
    }

    /**
     * Receives inputKeySize keys from a key loading device on serial port KEY_LOAD_PORT, until
     * all are loaded or cancelLoadKey. The terminal first sends the nonce (4 bytes, high first)
     * and inputKeySize (1 byte). Each key record is: the nonce, key type (0 master key in clear,
     * 1 to 4 work key MAC, PIN, data, encryption under the master key of the index), index, key
     * length, key, 4-byte check value; the terminal answers each with a status byte (0 = loaded).
     */
    @Override
    public int loadKeyByCom(int nonce, int inputKeySize) {
        mLoadKeyCancelled = false;
        SerialPortDriver port = APIProxy.getDeviceEngine(mContext).getSerialPortDriver(KEY_LOAD_PORT);
        SerialCfgEntity cfg = new SerialCfgEntity();
        cfg.setBaudRate(115200);
        cfg.setDataBits(8);
        cfg.setParity('n');
        cfg.setStopBits(1);
        if (inputKeySize < 1 || inputKeySize > 255 || port.connect(cfg) != 0) {
            return RESULT_FAIL;
        }
        try {
            byte[] nonceBytes = {(byte) (nonce >> 24), (byte) (nonce >> 16), (byte) (nonce >> 8), (byte) nonce};
            byte[] hello = Arrays.copyOf(nonceBytes, 5);
            hello[4] = (byte) inputKeySize;
            port.send(hello, hello.length);
            for (int loaded = 0; loaded < inputKeySize; loaded++) {
                byte[] head = new byte[7];
                int ret = receive(port, head);
                if (ret != 0) {
                    return ret;
                }
                byte[] body = new byte[(head[6] & 0xff) + 4];
                ret = receive(port, body);
                if (ret != 0) {
                    return ret;
                }
                int type = head[4];
                if (!Arrays.equals(nonceBytes, Arrays.copyOf(head, 4)) || type < 0 || type > WorkKeyTypeEnum.values().length) {
                    ret = RESULT_FAIL;
                } else if (type == 0) {
                    ret = injectMasterKey(head[5] & 0xff, -1, body, head[6] & 0xff, 4);
                } else {
                    ret = injectWorkKey(head[5] & 0xff, WorkKeyTypeEnum.values()[type - 1], body, 4, Ddi.KEY_ALG_DES);
                }
                port.send(new byte[] {(byte) ret}, 1);
                if (ret != 0) {
                    return ret;
                }
            }
            return 0;
        } finally {
            port.disconnect();
        }
    }

    @Override
    public void cancelLoadKey() {
        mLoadKeyCancelled = true;
    }

    /** The 4-byte check value of the work key (its key enciphering a zero block). */
    @Override
    public byte[] calcWKeyKCV(int wKeyIndex, WorkKeyTypeEnum wkeyType) {
        if (wkeyType == null) {
            return null;
        }
        byte[] kcv = new byte[4];
        return Ddi.ddi_innerkey_get_kcv(Ddi.KEY_REGION_WORK, workKeySlot(wKeyIndex, wkeyType), kcv) == 4 ? kcv : null;
    }

    /**
     * The PIN block of format mode (ISO 9564) of the PIN EpsInputOnlinePin took, for pan (ASCII
     * digits), under its PIN key; pin[0] gets the block's length or the error code.
     */
    @Override
    public byte[] EpsCalPinBlock(int mode, int[] pin, byte[] pan) {
        byte[] out = new byte[16];
        int n = mEpsKeyIndex < 0 || pan == null ? RESULT_FAIL : Ddi.ddi_pin_block(mode,
                new String(pan, StandardCharsets.US_ASCII), workKeySlot(mEpsKeyIndex, WorkKeyTypeEnum.PINKEY), null, out);
        if (pin != null && pin.length > 0) {
            pin[0] = n;
        }
        return n < 0 ? null : Arrays.copyOf(out, n);
    }

    /** Ends the EPS entry: a running one is cancelled (state[0] 1, else 0) and the PIN forgotten. */
    @Override
    public int EpsClosePinpad(int[] state) {
        boolean running = cancelInput();
        if (state != null && state.length > 0) {
            state[0] = running ? 1 : 0;
        }
        mEpsKeyIndex = -1;
        return Ddi.ddi_pin_clear();
    }

    @Override
    public boolean isP2PEMode() {
        return P2PEUtils.isP2PEMode();
    }

    @Override
    public boolean isP2PEAppInWhitelist() {
        return P2PEUtils.isAppInWhitelist();
    }

    /** Chooses the field (card number, expiry, CVV) that manualInput reads. */
    @Override
    public int setManualEntryTypeMode(P2PEManualEntryTypeEnum byType) {
        if (byType == null) {
            return RESULT_FAIL;
        }
        mManualEntryType = byType;
        return 0;
    }

    /** The keypad of manualInput and inputCardNumber, as setPinpadLayout. */
    @Override
    public byte[] setManualInputCardNoLayout(PinpadLayoutEntity layoutEntity) {
        return keypadLayout(layoutEntity, false);
    }

    @Override
    public byte[] P2PEGetCustomizedCipherText(P2PECustomizedEncryptionEntity entity) {
        return P2PEUtils.sredGetCustomizedCipherText(entity);
    }

    @Override
    public int getRandomNum(byte[] buffer) {
        return buffer == null ? RESULT_FAIL : Ddi.ddi_security_rand(buffer, buffer.length);
    }

    /** The keypad for blind users: its keys keep their places (no random layout); returns the digits in key order. */
    @Override
    public byte[] setBlindPinPadLayout(PinpadLayoutEntity plamPinpadLayoutEntity) {
        return keypadLayout(plamPinpadLayoutEntity, true);
    }

    /** No finger hovers over the simulated keypad, so there is nothing to report. */
    @Override
    public void setBlindPinPadOnHoverListener(OnHoverListener onHoverListener) {
    }

    /** The number of keys of the blind users' keypad, 0 when none is set. */
    @Override
    public int getBlindPinPadCapability() {
        return Ddi.ddi_pin_get_blind_capability();
    }

    /** Runs one keypad entry in the background (RESULT_FAIL while another runs); its result is delivered after. */
    private int keypadEntry(Supplier<Runnable> entry) {
        if (!mInputting.compareAndSet(false, true)) {
            return RESULT_FAIL;
        }
        ExecutorFactory.getInstance().execute(() -> {
            Runnable deliver;
            try {
                deliver = entry.get();
            } finally {
                mInputting.set(false);
            }
            deliver.run();
        });
        return 0;
    }

    /** PIN entry; the listener gets the PIN block (format, pan, PIN key slot or clear when negative), pinLength[0] the length. */
    private int pinEntry(int[] pinLength, int timeout, int format, String pan, int slot, byte[] sessionKey,
                         OnPinPadInputListener listener) {
        if (listener == null) {
            return RESULT_FAIL;
        }
        return keypadEntry(() -> {
            int ret = Ddi.ddi_pin_entry(PIN_MIN_LEN, PIN_MAX_LEN, timeout * 1000);
            byte[] out = new byte[16];
            if (ret >= 0) {
                if (pinLength != null && pinLength.length > 0) {
                    pinLength[0] = ret;
                }
                ret = Ddi.ddi_pin_block(format, pan, slot, sessionKey, out);
                Ddi.ddi_pin_clear();
            }
            int code = Math.min(ret, 0);
            byte[] block = ret < 0 ? null : Arrays.copyOf(out, ret);
            return () -> listener.onInputResult(code, block);
        });
    }

    private byte[] keypadLayout(PinpadLayoutEntity layout, boolean blind) {
        if (layout == null || SecureKeyEntryUtil.setPinpadLayout(layout.getPosition(), layout.getKeys()) != 0) {
            return null;
        }
        Ddi.ddi_pin_set_blind_mode(blind);
        byte[] random = new byte[10];
        return SecureKeyEntryUtil.getPinpadLayoutRandom(random) == 0 ? random : null;
    }

    @Override
    public byte[] tr34UnbindCertRequest(int platCertType) {
        return Tr34Process.tr34UbindRequest(TR34_NONCE_LEN);
    }

    @Override
    public int tr34UnbindCertResponse(byte[] platCertData) {
        return platCertData == null ? RESULT_FAIL : Tr34Process.tr34UbindResponse(platCertData);
    }

    @Override
    public byte[] tr34BindCertRequest() {
        return Tr34Process.tr34BindRequest();
    }

    @Override
    public int tr34BindCertResponse(byte[] appBindCertData) {
        return appBindCertData == null ? RESULT_FAIL : Tr34Process.tr34BindResponse(appBindCertData);
    }

    @Override
    public String tr34GetVersion() {
        return Tr34Process.tr34GetVerion();
    }

    @Override
    public byte[] tr34RemoteKeyLoadRequest(int keyType) {
        return Tr34Process.tr34KeyToken2PassRequest(TR34_NONCE_LEN);
    }

    /** keyType: the master key index of each key in the token; localKeyIndex: the key token. */
    @Override
    public byte[] tr34RemoteKeyLoadResponse(int[] keyType, byte[] localKeyIndex) {
        if (keyType == null || keyType.length == 0 || localKeyIndex == null) {
            return null;
        }
        byte[] kcvs = Tr34Process.tr34KeyToken2PassResponse(keyType, localKeyIndex);
        if (kcvs != null) {
            for (int keyIndex : keyType) {
                recordMasterKey(keyIndex);
            }
        }
        return kcvs;
    }

    @Override
    public boolean format() {
        return Ddi.ddi_innerkey_format() == 0;
    }

    /** DES: triple DES DUKPT (ANSI X9.24-1), AES: AES DUKPT (ANSI X9.24-3), for the DUKPT keys injected after. */
    @Override
    public void setDukptAlgorithmMode(DukptAlgorithmModeEnum dukptAlgorithmMode) {
        mDukptAlgorithmMode = dukptAlgorithmMode;
    }

    @Override
    public int rsaGenerateKeyPair(int keyIndex, RSAKeyLenEnum rsaKeyLenEnum) {
        return rsaKeyLenEnum == null ? RESULT_FAIL : Ddi.ddi_rsa_generate(keyIndex, rsaBits(rsaKeyLenEnum));
    }

    /** The public key of the pair at keyIndex, X.509 encoding. */
    @Override
    public byte[] rsaGetPublicKey(int keyIndex) {
        byte[] out = new byte[1024];
        int len = Ddi.ddi_rsa_get_public(keyIndex, out);
        return len < 0 ? null : Arrays.copyOf(out, len);
    }

    /** keyData: a public key in X.509 encoding or a private key in PKCS#8 encoding, of keyLenEnum's size. */
    @Override
    public int rsaLoadKey(int keyIndex, RSAKeyTypeEnum type, RSAKeyLenEnum keyLenEnum, byte[] keyData) {
        if (type == null || keyLenEnum == null || keyData == null) {
            return RESULT_FAIL;
        }
        return Ddi.ddi_rsa_load(keyIndex, type == RSAKeyTypeEnum.PUBLIC_KEY ? 0 : 1, rsaBits(keyLenEnum), keyData);
    }

    /** With padding, PKCS#1 v1.5; without, raw RSA on a block of the modulus' size. */
    @Override
    public byte[] rsaCalcData(int keyIndex, RSAKeyTypeEnum type, CalcModeEnum calcMode, boolean padding, byte[] data) {
        if (type == null || calcMode == null || data == null) {
            return null;
        }
        byte[] out = new byte[512];
        int len = Ddi.ddi_rsa_calc(keyIndex, type == RSAKeyTypeEnum.PUBLIC_KEY ? 0 : 1,
                calcMode == CalcModeEnum.ENCRYPT ? 1 : 0, padding ? 1 : 0, data, out);
        return len < 0 ? null : Arrays.copyOf(out, len);
    }

    /** Whether a master key (or KEK, GKM, Bseed key) is stored at the index. */
    @Override
    public boolean isKeyExist(int keyIndex) {
        return keyExists(Ddi.KEY_REGION_MASTER, keyIndex);
    }

    @Override
    public boolean isKeyExist(int keyIndex, WorkKeyTypeEnum keyType) {
        return keyType != null && keyExists(Ddi.KEY_REGION_WORK, workKeySlot(keyIndex, keyType));
    }

    private static boolean keyExists(int region, int index) {
        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_ioctl_key_check(region, index);
        Ddi.ddi_innerkey_close();
        return ret == 0;
    }

    /** Whether an external PIN pad answers on the link initExternalPinPadComm set up. */
    @Override
    public boolean isExistExtPinPad() {
        return externalPinPadGetSn() != null;
    }

    /**
     * The type of the working keys AES DUKPT derives for keys injected without one (AES-128 until
     * set); triple DES DUKPT ignores it.
     */
    @Override
    public void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum type) {
        mDukptAesKeyType = type;
    }

    /** The MAC with the MAC key (MACKEY) of master key keyIndex. */
    @Override
    public byte[] calcMac(int keyIndex, MacAlgorithmModeEnum algorithmMode, byte[] data) {
        return calcMac(keyIndex, algorithmMode, DesKeyModeEnum.KEY_ALL, data);
    }

    /** As above with the whole MAC key or its left or right half as a single DES key. */
    @Override
    public byte[] calcMac(int keyIndex, MacAlgorithmModeEnum algorithmMode, DesKeyModeEnum keyMode, byte[] data) {
        if (algorithmMode == null || keyMode == null) {
            return null;
        }
        // MacAlgorithmModeEnum's order is that of Ddi.MAC_CBC, MAC_X919, MAC_ECB, MAC_9606
        return macByWKey(keyIndex, keyMode.ordinal(), algorithmMode.ordinal(), data);
    }

    /** The MAC with the current transaction key of DUKPT key keyIndex for the key mode. */
    @Override
    public byte[] calcMac(int keyIndex, MacAlgorithmModeEnum algorithmMode, DukptKeyModeEnum keyMode, byte[] data) {
        if (algorithmMode == null || keyMode == null || data == null) {
            return null;
        }
        byte[] out = new byte[32];
        // DukptKeyModeEnum's order is that of Ddi.DUKPT_USAGE_*
        int len = Ddi.ddi_dukpt_mac(keyIndex, keyMode.ordinal(), dukptKeyType(keyIndex, null), algorithmMode.ordinal(),
                data, data.length, out);
        return len < 0 ? null : Arrays.copyOf(out, len);
    }

    /** HMAC-SHA256 with the MAC key (MACKEY) of master key keyIndex. */
    @Override
    public byte[] calHmac(int keyIndex, byte[] data) {
        return macByWKey(keyIndex, Ddi.KEY_PART_ALL, Ddi.MAC_HMAC_SHA256, data);
    }

    private static byte[] macByWKey(int keyIndex, int keyPart, int macMode, byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[32];
        int len = Ddi.ddi_innerkey_mac(Ddi.KEY_REGION_WORK, workKeySlot(keyIndex, WorkKeyTypeEnum.MACKEY), keyPart,
                macMode, data, data.length, out);
        return len < 0 ? null : Arrays.copyOf(out, len);
    }

    /** The AUK keyIndex is a key the DUKPT injection got without a KSN; cipher mode as set before. */
    @Override
    public byte[] calcByAuk(int keyIndex, byte[] data, int dataLength, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
        return calcByKey(Ddi.KEY_REGION_AUK, keyIndex, keyMode, calcMode, data, dataLength);
    }

    /** With work key keyType of master key keyIndex, in the cipher mode set before. */
    @Override
    public byte[] calcByWKey(int keyIndex, WorkKeyTypeEnum keyType, byte[] data, int dataLength, CalcModeEnum calcMode) {
        return desByWKey(keyIndex, keyType, data, dataLength, DesKeyModeEnum.KEY_ALL, calcMode);
    }

    @Override
    public byte[] desByWKey(int keyIndex, WorkKeyTypeEnum keyType, byte[] data, int dataLength, DesKeyModeEnum keyMode,
                            CalcModeEnum calcMode) {
        if (keyType == null) {
            return null;
        }
        return calcByKey(Ddi.KEY_REGION_WORK, workKeySlot(keyIndex, keyType), keyMode, calcMode, data, dataLength);
    }

    /**
     * buffer: the RSA key index (one byte) and an RSA public key in X.509 encoding, loaded as the
     * public key of that index. Returns the key's SHA-256 fingerprint in hex, null on failure.
     */
    @Override
    public String usInjectRsaPK(byte[] buffer) {
        if (buffer == null || buffer.length < 2) {
            return null;
        }
        byte[] key = Arrays.copyOfRange(buffer, 1, buffer.length);
        if (Ddi.ddi_rsa_load(buffer[0] & 0xff, 0, 0, key) != 0) {
            return null;
        }
        try {
            return ByteUtils.byteArray2HexString(MessageDigest.getInstance("SHA-256").digest(key));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * keyData: the DUKPT key enciphered (ECB) under work key algorithmMode of master key keyIndex;
     * calcModeEnum DECRYPT deciphers it, ENCRYPT enciphers it to give the key.
     */
    @Override
    public int dukptCipherKeyInject(int keyIndex, int keyVersion, WorkKeyTypeEnum algorithmMode,
                                    DukptKeyTypeEnum dukptKeyTypeEnum, CalcModeEnum calcModeEnum, byte[] ksn, byte[] keyData) {
        if (algorithmMode == null || calcModeEnum == null) {
            return RESULT_FAIL;
        }
        int unwrap = calcModeEnum == CalcModeEnum.ENCRYPT ? Ddi.UNWRAP_ENCRYPT_ECB : Ddi.UNWRAP_DECRYPT_ECB;
        return injectDukpt(keyIndex, dukptKeyTypeEnum, null, ksn, keyData, null, Ddi.KEY_REGION_WORK,
                workKeySlot(keyIndex, algorithmMode), unwrap);
    }

    /** The first dataLength bytes of the array (the data, named ksn here), enciphered ECB. */
    @Override
    public byte[] dukptEncrypt(int keyIndex, DukptKeyModeEnum keyMode, byte[] ksn, int dataLength) {
        return dukptEncrypt(keyIndex, keyMode, ksn, dataLength, DesAlgorithmModeEnum.ECB, null);
    }

    /** Enciphers with the current transaction key for the key mode; data zero-padded to whole blocks. */
    @Override
    public byte[] dukptEncrypt(int keyIndex, DukptKeyModeEnum keyMode, byte[] data, int dataLength,
                               DesAlgorithmModeEnum algorithmMode, byte[] iv) {
        return dukptCalc(keyIndex, keyMode, null, null, true, algorithmMode, iv, data, dataLength);
    }

    @Override
    public byte[] accountEncrypt(int keyIndex, DukptKeyModeEnum keyMode, byte[] data, int dataLength,
                                 DesAlgorithmModeEnum algorithmMode, byte[] iv) {
        return dukptEncrypt(keyIndex, keyMode, data, dataLength, algorithmMode, iv);
    }

    @Override
    public byte[] dukptDecrypt(int keyIndex, DesAlgorithmModeEnum algorithmModeEnum, DukptKeyModeEnum keyMode,
                               DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, byte[] ksn, int dataLen, byte[] enc) {
        return dukptCalc(keyIndex, keyMode, generateKeyTypeEnum, ksn, false, algorithmModeEnum, null, enc, dataLen);
    }

    /** keyData in clear with its 10-byte KSN; without a KSN (null or empty) it becomes AUK keyIndex. */
    @Override
    public int dukptKeyInject(int keyIndex, DukptKeyTypeEnum dukptKeyTypeEnum, byte[] ksn, int keyVersion, byte[] keyData) {
        return injectDukpt(keyIndex, dukptKeyTypeEnum, null, ksn, keyData, null, -1, -1, Ddi.UNWRAP_DECRYPT_ECB);
    }

    /** Deciphers with the transaction key of ksn (the current KSN when null), for the key mode. */
    @Override
    public byte[] dukptDecryptV2(int keyIndex, DesAlgorithmModeEnum algorithmMode, DukptKeyModeEnum keyMode, byte[] ksn,
                                 int dataLen, byte[] enc) {
        return dukptCalc(keyIndex, keyMode, null, ksn, false, algorithmMode, null, enc, dataLen);
    }

    /** Deletes the AUK or the DUKPT key at keyIndex: 0, or below 0 when there is none. */
    @Override
    public int dukptDeleteKey(boolean isAuk, int keyIndex) {
        return Ddi.ddi_innerkey_delete(isAuk ? Ddi.KEY_REGION_AUK : Ddi.KEY_REGION_DUKPT, keyIndex);
    }

    @Override
    public byte[] dukptCurrentKsn(int keyIndex) {
        byte[] ksn = new byte[12];
        int len = Ddi.ddi_dukpt_get_ksn(keyIndex, ksn);
        return len < 0 ? null : Arrays.copyOf(ksn, len);
    }

    @Override
    public void dukptKsnIncrease(int keyIndex) {
        int ret = Ddi.ddi_dukpt_ksn_increase(keyIndex);
        if (ret != 0) {
            LogUtils.error("dukptKsnIncrease {}", ret);
        }
    }

    /**
     * The working key type of AES DUKPT: the one given, else the one given at the key's injection,
     * else the one set before, else AES-128.
     */
    private int dukptKeyType(int keyIndex, DukptAESGenerateKeyTypeEnum keyType) {
        DukptAESGenerateKeyTypeEnum type = keyType != null ? keyType : mDukptKeyTypes.get(keyIndex);
        type = type != null ? type : mDukptAesKeyType;
        return (type != null ? type : DukptAESGenerateKeyTypeEnum.AES128).getValue();
    }

    /** A DUKPT key (IPEK, or BDK to derive it from) with its KSN (10 bytes, AES 12); without a KSN it is the AUK keyIndex. */
    private int injectDukpt(int keyIndex, DukptKeyTypeEnum keyType, DukptAESGenerateKeyTypeEnum generateType, byte[] ksn,
                            byte[] keyData, byte[] transportKey, int decRegion, int decIndex, int unwrap) {
        if (keyType == null || keyData == null) {
            return RESULT_FAIL;
        }
        int type = keyType == DukptKeyTypeEnum.BDK ? 1 : 0;
        byte[] serial = ksn == null || ksn.length == 0 ? null : ksn;
        int alg = mDukptAlgorithmMode == DukptAlgorithmModeEnum.AES ? Ddi.KEY_ALG_AES : Ddi.KEY_ALG_DES;
        int ret = Ddi.ddi_dukpt_inject(keyIndex, alg, type, serial, keyData, keyData.length, transportKey, decRegion,
                decIndex, unwrap);
        if (ret == 0 && serial != null) {
            mDukptKeyTypes.put(keyIndex, generateType);
        }
        return ret;
    }

    private byte[] dukptCalc(int keyIndex, DukptKeyModeEnum keyMode, DukptAESGenerateKeyTypeEnum keyType, byte[] ksn,
                             boolean encrypt, DesAlgorithmModeEnum algorithmMode, byte[] iv, byte[] data, int dataLength) {
        if (keyMode == null || data == null || dataLength <= 0 || dataLength > data.length) {
            return null;
        }
        byte[] out = new byte[dataLength + 16];
        int len = Ddi.ddi_dukpt_calc(keyIndex, keyMode.ordinal(), dukptKeyType(keyIndex, keyType),
                ksn == null || ksn.length == 0 ? null : ksn, encrypt ? 1 : 0,
                algorithmMode == DesAlgorithmModeEnum.CBC ? 1 : 0, iv, data, dataLength, out);
        return len < 0 ? null : Arrays.copyOf(out, len);
    }

    /** Calculates with the key (part) in the region's slot, in the cipher mode and IV set before. */
    private byte[] calcByKey(int region, int index, DesKeyModeEnum keyMode, CalcModeEnum calcMode, byte[] data, int length) {
        if (keyMode == null || calcMode == null || data == null || length <= 0 || length > data.length) {
            return null;
        }
        byte[] out = new byte[length + 16];
        int len = Ddi.ddi_innerkey_calc(region, index, keyMode.ordinal(), calcMode == CalcModeEnum.ENCRYPT ? 1 : 0,
                mCipherMode == CipherModeEnum.CBC ? 1 : 0, mCipherIv, data, length, out);
        return len < 0 ? null : Arrays.copyOf(out, len);
    }

    private static int rsaBits(RSAKeyLenEnum keyLen) {
        return keyLen == RSAKeyLenEnum.RSA_1024 ? 1024 : 2048;
    }

    /** Signing on the USB signature pad; the listener gets the signature data. */
    @Override
    public int elecSignature(String featureCode, int timeout, OnSignatureListener listener) {
        if (featureCode == null || listener == null) {
            return RESULT_FAIL;
        }
        ElecSignDevice device = ElecSignDevice.getInstance();
        if (device.isDeviceClosed() && device.open(mContext) != 0) {
            return RESULT_FAIL;
        }
        return device.signature(featureCode, timeout * 1000, listener::onSignatureResult);
    }

    /** Waits up to timeout seconds for the password step; the listener gets 0 or the step's error code. */
    @Override
    public int inputSecureManagerPwd(int timeout, ManagerPwdInputMode managerPwdInputMode,
                                     OnPinpadSecureManagerPwdListener listener) {
        if (managerPwdInputMode == null || listener == null) {
            return RESULT_FAIL;
        }
        secureEntry(timeout, () -> SecureKeyEntryUtil.processManagerPassword(managerPwdInputMode),
                listener::onInputResult, listener::onInputResult);
        return 0;
    }

    /** keyData: the DUKPT key enciphered (RSA, PKCS#1 v1.5) under getTransportKey's key of index keyIndex. */
    @Override
    public int usInjectCipherKey(int keyIndex, DukptKeyTypeEnum dukptKeyTypeEnum,
                                 DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, byte[] ksn, byte[] keyData) {
        return injectDukpt(keyIndex, dukptKeyTypeEnum, generateKeyTypeEnum, ksn, keyData, null, Ddi.KEY_REGION_TRANSPORT,
                keyIndex, Ddi.UNWRAP_DECRYPT_ECB);
    }

    /** Injects the TR-31 block's work key (usage P0, D0, M0-M8) under master key keyIndex; returns its check value. */
    @Override
    public byte[] injectTR31WK(int keyIndex, byte[] trData) {
        byte[] out = new byte[125];
        int len = SecureKeyEntryUtil.injectTR31WK(keyIndex, trData, out);
        return len < 0 ? null : Arrays.copyOf(out, len);
    }

    /** Stores the first iccDataLen bytes of injectIccData, in clear, as KBPK tr31Key. */
    @Override
    public int injectKBPK(int tr31Key, byte[] injectIccData, int iccDataLen) {
        if (injectIccData == null || iccDataLen > injectIccData.length) {
            return RESULT_FAIL;
        }
        return Ddi.ddi_innerkey_inject(Ddi.KEY_REGION_KBPK, tr31Key, algorithm(), -1, injectIccData, iccDataLen, 0);
    }

    /** The DUKPT key of the block (its KSN in the "KS" optional block) under KBPK keyIndex goes to DUKPT key keyIndex. */
    @Override
    public int dukptKeyInjectWithTR31(int keyIndex, int keyVersion, byte[] encryptData) {
        mDukptKeyTypes.remove(keyIndex);
        return injectTr31(Ddi.KEY_REGION_KBPK, keyIndex, Ddi.KEY_REGION_DUKPT, encryptData);
    }

    /**
     * Unwraps the block under KBPK keyIndex into index keyIndex of region writeKeyType (0 master
     * key, 1 work key by the block's usage, 2 KBPK, 3 DUKPT key).
     */
    @Override
    public int injectTr31Key(int keyIndex, int writeKeyType, byte[] encryptData, byte[] fileName) {
        return injectTr31(Ddi.KEY_REGION_KBPK, keyIndex, writeKeyType, encryptData);
    }

    /** As injectTr31Key; the block's key version (header bytes 9 and 10) must equal fileKeyVersion. */
    @Override
    public int injectTr31Key(int keyIndex, int writeKeyType, byte[] encryptData, byte[] fileName, byte[] fileKeyVersion) {
        if (fileKeyVersion != null && (encryptData == null || encryptData.length < 11 || fileKeyVersion.length != 2
                || encryptData[9] != fileKeyVersion[0] || encryptData[10] != fileKeyVersion[1])) {
            return RESULT_FAIL;
        }
        return injectTr31(Ddi.KEY_REGION_KBPK, keyIndex, writeKeyType, encryptData);
    }

    /** As injectTr31Key with the master key keyIndex (TMK) as KBPK. */
    @Override
    public int injectTr31KeyWithTMK(int keyIndex, int writeKeyType, byte[] encryptData, byte[] fileName) {
        return injectTr31(Ddi.KEY_REGION_MASTER, keyIndex, writeKeyType, encryptData);
    }

    private int injectTr31(int kbpkRegion, int keyIndex, int destRegion, byte[] block) {
        if (block == null || block.length < 16 || destRegion < Ddi.KEY_REGION_MASTER || destRegion > Ddi.KEY_REGION_DUKPT) {
            return RESULT_FAIL;
        }
        WorkKeyTypeEnum workKeyType = WorkKeyTypeEnum.ENCRYPTIONKEY;
        if (block[5] == 'P' && block[6] == '0') {
            workKeyType = WorkKeyTypeEnum.PINKEY;
        } else if (block[5] == 'D' && block[6] == '0') {
            workKeyType = WorkKeyTypeEnum.TDKEY;
        } else if (block[5] == 'M') {
            workKeyType = WorkKeyTypeEnum.MACKEY;
        }
        int dest = destRegion == Ddi.KEY_REGION_WORK ? workKeySlot(keyIndex, workKeyType) : keyIndex;
        EtPinpadTr31Cipher cipher = new EtPinpadTr31Cipher();
        cipher.setSrcRegionid(kbpkRegion);
        cipher.setSrcKeyid(keyIndex);
        cipher.setDestRegionid(destRegion);
        cipher.setDestKeyid(dest);
        int ret = Ddi.ddi_security_tr31_inject(cipher, block, new byte[4]);
        if (ret < 0) {
            return ret;
        }
        if (destRegion == Ddi.KEY_REGION_MASTER) {
            recordMasterKey(keyIndex);
        } else if (destRegion == Ddi.KEY_REGION_WORK) {
            recordWorkKey(keyIndex, workKeyType, dest);
        }
        return 0;
    }

    private boolean isMasterIndex(int keyIndex) {
        return keyIndex >= 0 && keyIndex < PinPadUtils.MKEY_EXTERNAL_MAX_INDEX;
    }

    private int algorithm() {
        return mAlgorithmMode == AlgorithmModeEnum.AES ? Ddi.KEY_ALG_AES : Ddi.KEY_ALG_DES;
    }

    /** Writes master key keyIndex (in clear, or enciphered under master key decIndex) and records it. */
    private int injectMasterKey(int keyIndex, int decIndex, byte[] keyData, int keyLength, int kcvLength) {
        if (!isMasterIndex(keyIndex) || keyData == null) {
            return RESULT_FAIL;
        }
        int ret = Ddi.ddi_innerkey_inject(Ddi.KEY_REGION_MASTER, keyIndex, algorithm(), decIndex, keyData, keyLength, kcvLength);
        if (ret == 0) {
            recordMasterKey(keyIndex);
        }
        return ret;
    }

    private int injectWorkKey(int keyIndex, WorkKeyTypeEnum keyType, byte[] keyData, int checkValueLength, int alg) {
        if (keyIndex < 0 || keyType == null || keyData == null || checkValueLength < 0 || checkValueLength >= keyData.length) {
            return RESULT_FAIL;
        }
        int slot = workKeySlot(keyIndex, keyType);
        int ret = Ddi.ddi_innerkey_inject(Ddi.KEY_REGION_WORK, slot, alg, keyIndex, keyData,
                keyData.length - checkValueLength, checkValueLength);
        if (ret == 0) {
            recordWorkKey(keyIndex, keyType, slot);
        }
        return ret;
    }

    static int workKeySlot(int keyIndex, WorkKeyTypeEnum keyType) {
        int offset;
        switch (keyType) {
            case MACKEY:
                offset = PinPadUtils.TAK_INDEX_OFFSET;
                break;
            case PINKEY:
                offset = PinPadUtils.TPK_INDEX_OFFSET;
                break;
            case TDKEY:
                offset = PinPadUtils.TDK_INDEX_OFFSET;
                break;
            default:
                offset = PinPadUtils.TEK_INDEX_OFFSET;
                break;
        }
        return keyIndex * PinPadUtils.EACH_WKEY_BLOCK_OF_MKEY + offset;
    }

    private static void recordMasterKey(int keyIndex) {
        DBUtils dbUtils = new DBUtils();
        if (dbUtils.queryBymKeyIndex(keyIndex) == null) {
            dbUtils.addKey(new KeyBean(keyIndex, keyIndex, 0));
        }
        dbUtils.close();
    }

    private static void recordWorkKey(int keyIndex, WorkKeyTypeEnum keyType, int slot) {
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(keyIndex);
        if (keyBean == null) {
            keyBean = new KeyBean(keyIndex, keyIndex, 0);
        }
        switch (keyType) {
            case MACKEY:
                keyBean.setTakRealIndex(slot);
                break;
            case PINKEY:
                keyBean.setTpkRealIndex(slot);
                break;
            case TDKEY:
                keyBean.setTdkRealIndex(slot);
                break;
            default:
                keyBean.setTekRealIndex(slot);
                break;
        }
        dbUtils.addKey(keyBean);
        dbUtils.close();
    }

    /** Reads buf full from the port, checking for cancelLoadKey between short waits. */
    private int receive(SerialPortDriver port, byte[] buf) {
        int off = 0;
        while (off < buf.length) {
            if (mLoadKeyCancelled) {
                return RESULT_CANCELLED;
            }
            byte[] part = new byte[buf.length - off];
            int n = port.recv(part, part.length, 100);
            if (n < 0) {
                return RESULT_FAIL;
            }
            System.arraycopy(part, 0, buf, off, n);
            off += n;
        }
        return 0;
    }

    /**
     * Runs a secure keypad entry in the background and hands its result on; after timeout seconds
     * without one the entry is cancelled and onError gets RESULT_TIMEOUT (RESULT_FAIL if it broke).
     */
    private <T> void secureEntry(int timeout, Callable<T> entry, Consumer<T> onResult, IntConsumer onError) {
        FutureTask<T> task = new FutureTask<>(entry);
        ExecutorFactory.getInstance().execute(task);
        ExecutorFactory.getInstance().execute(() -> {
            T result;
            try {
                result = task.get(timeout, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                SecureKeyEntryUtil.exitSecureKeyEntry();
                onError.accept(RESULT_TIMEOUT);
                return;
            } catch (Exception e) {
                LogUtils.error("secure key entry", e);
                onError.accept(RESULT_FAIL);
                return;
            }
            onResult.accept(result);
        });
    }
}
