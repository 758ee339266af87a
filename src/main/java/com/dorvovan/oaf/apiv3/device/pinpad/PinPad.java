/*
 * Declares the contract for a payment pinpad. It stores keys by index: master, working, KEK,
 * DUKPT, RSA and keys wrapped in TR-31 or TR-34 data. It runs cryptography with a stored key named
 * only by its index. It also drives on-screen or external PIN, text and card-number entry, whose
 * results reach the caller through listener callbacks. An index written by one method is the
 * handle that later calls use to reach that key. The void setters for algorithm, cipher mode, IV,
 * DUKPT mode and keyboard modes carry no key or data, so their effect can only show in later calls
 * on the same implementation. The documented flow starts with initPinPad or
 * initExternalPinPadComm, and secure key entry runs between initPinPadSecureKeyEntry and
 * exitPinPadSecureKeyEntryMode.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;

/**
 * The documented results follow three conventions: an int status where 0 means success, a byte[]
 * where null means failure, and a boolean where true means success or a yes answer. Methods
 * without a documented return give no such guarantee, so check their results case by case. The
 * documented key index ranges are [0, 99] for master keys and [0, 127] for working keys.
 * PinPadUtils.getRealIndex moves a double-length key's index into a separate slot range; for
 * example, double-length working key 5 becomes 0x80 + 5 = 133.
 */
public interface PinPad{

    /**
     * Init pinpad device.
     *
     * @param padType pad type.
     *
     * @return 0: success.
     *         others: fail.
     */
    int initPinPad(PinPadTypeEnum padType);

    /**
     * Set pinpad algorithm mode.
     *
     * @param algorithmMode
     */
    void setAlgorithmMode(AlgorithmModeEnum algorithmMode);

    /**
     * Set pinpad algorithm cipher mode.
     *
     * @param cipherModeEnum
     */
    void setCipherMode(CipherModeEnum cipherModeEnum);

    /**
     * Set cipher initialization vector.
     *
     * @param initVector initialization vector.
     */
    void setCipherInitializationVector(byte[] initVector);

    /**
     * Write Bseed key.
     *
     * @param keyIndex Bseed key index.
     * @param keyBlock data key block.
     * @param keyLen key length(byte).
     * @param keyVersion key version.
     *
     * @return 0: success.
     *         others: fail.
     */
    int writeBseedKey(int keyIndex, byte[] keyBlock, int keyLen, int keyVersion);

    /**
     * Write GKM key.
     *
     * @param keyIndex key index.
     * @param keyData key data.
     * @param keyLength key length(byte).
     * @param keyVersion key version.
     *
     * @return 0: success.
     *         others: fail.
     */
    int writeGkmKey(int keyIndex, byte[] keyData, int keyLength, int keyVersion);

    /**
     * Encrypt data using M key.
     *
     * @param keyIndex M key index.
     * @param data the raw data you wanna encrypt.
     * @param length input data length.
     *
     * @return null:error occurred, non-null: correct result.
     */
    byte[] encryptByMKey(int keyIndex, byte[] data, int length);

    /**
     * Encrypt track data.
     *
     * @param keyIndex key index.
     * @param data track data.
     * @param length input data length.
     *
     * @return null: failed, non-null: encrypt result.
     */
    byte[] encryptTrackData(int keyIndex, byte[] data, int length);

    /**
     * Write M Key.
     *
     * @param keyIndex M Key index, range in [0, 99].
     * @param keyData M Key plaintext data.
     * @param keyLength M Key length(byte).
     *
     * @return 0: success.
     *         others: fail.
     */
    int writeMKey(int keyIndex, byte[] keyData, int keyLength);

    /**
     * Write M Key.
     *
     * @param keyIndex M Key index, range in [0, 99].
     * @param keyData M Key plaintext data.
     * @param keyLength M Key plaintext length(byte).
     * @param keyVersion M Key version.
     *
     * @return 0: success.
     *         others: fail.
     */
    int writeMKey(int keyIndex, byte[] keyData, int keyLength, int keyVersion);

    /**
     * Write M Key decrypted by TEK.
     *
     * @param keyIndex M Key index, range in [0, 99].
     * @param keyData M Key cipher data.
     * @param keyLength M Key length(byte).
     * @param tekIndex TEK index.
     *
     * @return 0: success.
     *         others: fail.
     */
    int writeMkeyByTek(int keyIndex, byte[] keyData, int keyLength, int tekIndex);

    /**
     * Write M Key.
     *
     * @param keyIndex M Key index, range in [0, 99].
     * @param algorithmModeEnum write main key algorithm
     * @param keyLength M Key length(byte).
     * @param keyVersion M Key version.
     * @param keyEnvelopeLen encrypted master key length
     * @param keyEnvelope encrypted master key
     * @param checkValueLen kcv length
     * @return 0: success.
     *         others: fail.
     */
    int writeMkeyBySecretData(int keyIndex, AlgorithmModeEnum algorithmModeEnum,int keyLength, int keyVersion,int keyEnvelopeLen, byte[] keyEnvelope, int checkValueLen);

    /**
     * Write Ksn Key
     * @param keyIndex
     * @param keyVersion
     * @param generateKeyType
     * @param dukptKeyTypeEnum
     * @param cipherTypeEnum
     * @param ksn
     * @param transportKey
     * @param keyData
     * @return 0: success.
     *         others: fail.
     */
    int dukptKeyInjectByTransportKey(int keyIndex, int keyVersion, DukptAESGenerateKeyTypeEnum generateKeyType, DukptKeyTypeEnum dukptKeyTypeEnum,
                                     CipherTypeEnum cipherTypeEnum,byte[] ksn,byte[] transportKey, byte[] keyData);

    /**
     * Get transport key.
     *
     * @param keyIndex M key index, range in [0, 99].
     * @param transportKeyTypeEnum transport key type.
     * @param volume reserved
     * @param data reserved
     *
     * @return transport key.
     */
    byte[] getTransportKey(int keyIndex, TransportKeyTypeEnum transportKeyTypeEnum, String volume, byte[] data);

    /**
     * Init external pinpad device comm.
     *
     * @param port port.
     * @param serialCfg serial config.
     *
     * @see SerialCfgEntity
     * @return 0: The initialization is successful
     *         other: The initialization failed
     */
    int initExternalPinPadComm(int port, SerialCfgEntity serialCfg);

    /**
     * Init external pinpad device.
     *
     * @param iCommDev Interface of device communication.
     * @see CommInterface
     * @return 0: The initialization is successful
     *         other: The initialization failed
     */
    int initExternalPinPadComm(CommInterface iCommDev);

    /**
     * Get external pinpad serial number.
     *
     * @return null: failed, non-null: PinPad serial number.
     */
    String externalPinPadGetSn();

    /**
     * Display text on external pinpad.
     *
     * @param line text display line.
     * @param timeout waiting time.
     * @param beep whether or not beep after displaying text.
     * @param data display content, ASCII code.
     *
     * @return 0: success.
     *         others: fail.
     */
    int externalPinPadDisp(int line, int timeout, boolean beep, byte[] data);

    /**
     * Init pin pad secure key entry.
     *
     * @param protection whether to enable secure key entry protection
     * @param maxSwipeTimes max swipe times
     * @param keyEntryType secure key entry algorithm type
     * @param componentNum single component or dual components
     * @param keyLen secure key entry length
     *
     * @return 0: success.
     *         others: fail.
     */
    int initPinPadSecureKeyEntry(boolean protection, int maxSwipeTimes, SecureEntryKeyTypeEnum keyEntryType, KeyComponentNumEnum componentNum,
                                 SecureKeyEntryLenEnum keyLen);

    /**
     * Set pin pad secure key entry mode.
     *
     * @param secureKeyEntryMode secure key entry mode
     *
     * @return 0: success.
     *         others: fail.
     */
    int setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum secureKeyEntryMode);

    /**
     * Exit pin pad secure key entry mode.
     *
     * @return 0: success.
     *         others: fail.
     */
    int exitPinPadSecureKeyEntryMode();

    /**
     * Write secure key entry.
     */
    byte[] writeSecureEntryKey();

    /**
     *Set pin pad secure key entry layout.
     *
     * @param pinpadSecureKeyLayoutEntity secure key entry layout entity.
     *
     * @see PinpadSecureKeyLayoutEntity
     */
    byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyLayoutEntity pinpadSecureKeyLayoutEntity);

    /**
     * Input secure key component.
     *
     * @param timeout input time out.
     * @param componentInputMode key component input mode
     * @param listener input callback.
     *
     * @return 0: success.
     *         others: fail.
     */
    int inputSecureKeyComponent(int timeout, KeyComponentInputMode componentInputMode, OnPinpadSecureKeyComponentEntryListener listener);

    /**
     * Delete Main key.
     *
     * @param keyIndex M key index, range in [0, 99].
     *
     * @return true: success.
     *         false: fail.
     */
    boolean deleteMKey(int keyIndex);

    /**
     * Delete Working key.
     *
     * @param keyIndex W key index, range in [0, 127].
     * @param keyType working key type.
     *
     * @return true: success.
     *         false: fail.
     */
    boolean deleteWKey(int keyIndex, WorkKeyTypeEnum keyType);

    /**
     * Write AES working key.
     *
     * @param keyIndex W key index, range in [0, 127].
     * @param keyType WorkKeyType.
     * @param keyData working key cipher data.
     * @param checkValueLength Calculate check value length(byte).
     * @return 0: success.
     *         others: fail.
     */
    int writeAesWkey(int keyIndex, WorkKeyTypeEnum keyType, byte[] keyData, int checkValueLength);

    /**
     * Write working key.
     *
     * @param keyIndex W key index, range in [0, 127].
     * @param keyType WorkKeyType.
     * @param keyData working key cipher data.
     * @param checkValueLength Calculate check value length(byte).
     *
     * @return 0: success.
     *         others: fail.
     */
    int writeWKey(int keyIndex, WorkKeyTypeEnum keyType, byte[] keyData, int checkValueLength);

    /**
     * Write working key encrypt by KEK.
     *
     * @param keyIndex W key index, range in [0, 127].
     * @param wKeyData key data of working key.
     * @param wKeyLength working key key length(byte).
     * @param kekVersion KEK version.
     * @param wKeyType working key type.
     * @param algorithm algorithm-DES or 3DES.
     *
     * @return 0: success.
     *         others: fail.
     */
    int writeWKeyByKek(int keyIndex, byte[] wKeyData, int wKeyLength, int kekVersion, WorkKeyTypeEnum wKeyType, DecryptKeyAlgorithmEnum algorithm);

    /**
     * Decrypt and write KEK.
     *
     * @param keyIndex KEK key index.
     * @param keyData KEK key data.
     * @param keyLength KEK key length(byte).
     * @param keyVersion KEK key version.
     * @param algorithm algorithm type.
     *
     * @return 0: success.
     *         others: fail.
     */
    int writeKek(int keyIndex, byte[] keyData, int keyLength, int keyVersion, DecryptKeyAlgorithmEnum algorithm);

    /**
     * Generate session key.
     *
     * @param keyIndex W key index.
     * @param keyType working key type.
     * @param keyData key data.
     * @param deriveData derive data.
     * @param checkValue check value.
     * @param deriveDataLength derive data length.
     * @param checkValueLength check value length.
     * @param calcMode calculate mode.
     *
     * @return 0: success.
     *         others: fail.
     */
    int generateSessionKey(int keyIndex, WorkKeyTypeEnum keyType, byte[] keyData, byte[] deriveData, byte[] checkValue,
                           int deriveDataLength, int checkValueLength, CalcModeEnum calcMode);

    /**
     * Auto set layout, need to listen press button.
     *
     * @param timeout Waiting time.
     * @param listener
     * @param inputMode InputModeEnum
     *
     * @return 0: success.
     *         others: fail.
     */
    int inputText(int timeout, OnPinPadInputListener listener, InputModeEnum inputMode);

    /**
     * Manual set layout, need to listen press button.
     *
     * @param timeout Waiting time.
     * @param listener
     *
     * @return 0: success.
     *         others: fail.
     */
    int manualInput(int timeout, OnPinPadManualInputListener listener);

    /**
     * Input card number, need to listen press button.
     *
     * @param timeout Waiting time.
     * @param listener OnPinPadCardNumberInputListener.
     *
     * @return 0: success.
     *         others: fail.
     */
    int inputCardNumber(int timeout, OnPinPadCardNumberInputListener listener);

    /**
     * Input offline pin.
     *
     * @param inputResult Store input length.
     * @param timeout Waiting time.
     * @param listener OnPinPadInputListener
     *
     * @return 0: success.
     *         others: fail.
     */
    int inputOfflinePin(int[] inputResult, int timeout, OnPinPadInputListener listener);

    /**
     * Input text and return digest.
     *
     * @param inputResult Store input length.
     * @param timeout Waiting time.
     * @param pan String
     * @param keyIndex W key index, range in [0, 127].
     * @param algoMode PinAlgorithmModeEnum
     * @param listener OnPinPadInputListener
     *
     * @return 0: success.
     *         others: fail.
     */
    int inputOnlinePin(int[] inputResult, int timeout, String pan, int keyIndex, PinAlgorithmModeEnum algoMode, OnPinPadInputListener listener);

    /**
     * Input text and return digest.
     *
     * @param retValue Store input length.
     * @param timeout Waiting time.
     * @param pan byte[]
     * @param keyIndex W key index, range in [0, 127].
     * @param algoMode PinAlgorithmModeEnum
     * @param listener OnPinPadInputListener
     *
     * @return 0: success.
     *         others: fail.
     */
    int inputOnlinePin(int retValue[], int timeout, byte[] pan, int keyIndex, PinAlgorithmModeEnum algoMode, OnPinPadInputListener listener);

    /**
     * Input text and return digest by EPS.
     *
     * @param inputResult Store input length.
     * @param timeout Waiting time.
     * @param encSK encrypt SK.
     * @param keyIndex W key index, range in [0, 127].
     * @param listener OnPinPadInputListener.
     *
     * @return 0: success.
     *         others: fail.
     */
    int inputOnlinePinEps(int[] inputResult, int timeout, byte[] encSK, int keyIndex, OnPinPadInputListener listener);

    /**
     * Input online pin by EPS.
     *
     * @param inputResult Store input length.
     * @param timeout Waiting time.
     * @param keyIndex W key index.
     * @param listener OnEpsPinPadInputListener.
     *
     * @return 0: success.
     *         others: fail.
     */
    int EpsInputOnlinePin(int[] inputResult, int timeout, int keyIndex, OnEpsPinPadInputListener listener);

    /**
     * Input text and return digest, use by P2PE.
     *
     * @param retValue Store input length.
     * @param timeout Waiting time.
     * @param keyIndex W key index, range in [0, 127].
     * @param algoMode PinAlgorithmModeEnum
     * @param listener OnPinPadInputListener
     *
     * @return 0: success.
     *         others: fail.
     */
    int inputOnlinePinP2PE(int retValue[], int timeout, int keyIndex, PinAlgorithmModeEnum algoMode, OnPinPadInputListener listener);

    /**
     * Input text and return digest external.
     *
     * @param inputModel int
     * @param timeout Waiting time.
     * @param keyIndex W key index.
     * @param pan String
     * @param algoMode int
     * @param listener OnPinPadInputListener
     *
     * @return 0: success.
     *         others: fail.
     */
    int inputPinExternal(int inputModel, int timeout, int keyIndex, String pan, int algoMode, OnPinPadInputListener listener);

    /**
     * Cancel input.
     *
     * @return true: success
     *         false: fail
     */
    boolean cancelInput();

    /**
     * Check inputting
     *
     * @return false: no inputting
     *         true: inputting
     */
    boolean isInputting();

    /**
     * Set pin keyboard mode.
     * @param mode
     */
    void setPinKeyboardMode(PinKeyboardModeEnum mode);

    /**
     * Set pin input view's mode.
     *
     * @param mode
     */
    void setPinKeyboardViewMode(PinKeyboardViewModeEnum mode);

    /**
     * Set keyboard input's mask mode.
     *
     * @param mode
     */
    void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum mode);

    /**
     * Set pin keyboard clear mode.
     * @param clearMode
     */
    void setPinKeyboardClearMode(PinKeyboardClearModeEnum clearMode);

    /**
     * Set pinpad layout.
     *
     * @param pinpadLayoutEntity pinpad layout entity.
     *
     * @see PinpadLayoutEntity
     */
    byte[] setPinpadLayout(PinpadLayoutEntity pinpadLayoutEntity);

    /**
     * Load key by COM.
     *
     * @param nonce
     * @param inputKeySize input key size
     *
     * @return 0: success.
     *         others: fail.
     */
    int loadKeyByCom(int nonce, int inputKeySize);

    /**
     * Cancel Load Key.
     *
     */
    void cancelLoadKey();

    /**
     * Calculate working key check value.
     * @param wKeyIndex
     * @param wkeyType
     * @return null: failed, non-null: keyCheckValue
     */
    byte[] calcWKeyKCV(int wKeyIndex, WorkKeyTypeEnum wkeyType);

    /**
     * Calculate pin.
     * @param mode
     * @param pin
     * @param pan
     * @return null: failed, non-null: pin block
     */
    byte[] EpsCalPinBlock(int mode, int[] pin, byte[] pan);

    /**
     * Close EPS pinpad.
     * @param state
     */
    int EpsClosePinpad(int state[]);

    /**
     * Check whether in P2PE mode.
     */
    boolean isP2PEMode();
    /**
     * Takes no arguments, so the answer depends only on state held by the implementation, never on
     * anything the caller passes. It sits beside isP2PEMode, which reports the mode itself, and is
     * read before the P2PE-specific calls such as inputOnlinePinP2PE or setManualEntryTypeMode.
     */
    boolean isP2PEAppInWhitelist();

    /**
     * Set manual entry type mode.
     * @param byType
     */
    int setManualEntryTypeMode(P2PEManualEntryTypeEnum byType);

    /**
     * Set manual input card number layout.
     * @param layoutEntity
     */
    byte[] setManualInputCardNoLayout(PinpadLayoutEntity layoutEntity);

    /**
     * Get P2PE customized cipher text.
     * @param entity customized encryption entity
     */
    byte[] P2PEGetCustomizedCipherText(P2PECustomizedEncryptionEntity entity);

    /**
     * Get random number.
     * @param buffer output buffer
     */
    int getRandomNum(byte[] buffer);

    /**
     * Set blind pin pad layout
     * @param plamPinpadLayoutEntity pinpad layout entity.
     */
    byte[] setBlindPinPadLayout(PinpadLayoutEntity plamPinpadLayoutEntity);

    /**
     * Set blind pin pad hover listener.
     * @param onHoverListener OnHoverListener.
     */
    void setBlindPinPadOnHoverListener(OnHoverListener onHoverListener);


    /**
     * Returns an int with no documented meaning, unlike the status methods where 0 means success,
     * so do not treat a nonzero value as an error by default. It belongs with setBlindPinPadLayout
     * and setBlindPinPadOnHoverListener, which configure the blind pin pad this value describes.
     */
    int getBlindPinPadCapability();

    /**
     * TR34 unbind cert request.
     *
     * @param platCertType platCertType
     */
    byte[] tr34UnbindCertRequest(int platCertType);

    /**
     * TR34 unbind cert response.
     *
     * @param platCertData platCertData
     */
    int tr34UnbindCertResponse(byte[] platCertData);

    /**
     * TR34 bind cert request.
     */
    byte[] tr34BindCertRequest();

    /**
     * TR34 bind cert response.
     *
     * @param appBindCertData appBindCertData
     */
    int tr34BindCertResponse(byte[] appBindCertData);


    /**
     * Get tr34 version.
     */
    String tr34GetVersion();


    /**
     * TR34 remote key load request.
     *
     * @param keyType keyType
     */
    byte[] tr34RemoteKeyLoadRequest(int keyType);


    /**
     * TR34 remote key load response.
     * @param keyType keyType
     * @param localKeyIndex localKeyIndex
     */
    byte[] tr34RemoteKeyLoadResponse(int[] keyType,byte[] localKeyIndex );

    /**
     * Format the pinpad.
     */
    boolean format();

    /**
     * Set dukpt algorithm mode.
     * @param dukptAlgorithmMode
     */
    void setDukptAlgorithmMode(DukptAlgorithmModeEnum dukptAlgorithmMode);

    /**
     * Generate rsa key pair.
     * @param keyIndex rsa key index
     * @param rsaKeyLenEnum rsa key length
     */
    int rsaGenerateKeyPair(int keyIndex, RSAKeyLenEnum rsaKeyLenEnum);

    /**
     * Get rsa public key.
     * @param keyIndex rsa key index
     */
    byte[] rsaGetPublicKey(int keyIndex);

    /**
     * Load rsa key.
     * @param keyIndex rsa key index
     * @param type rsa key type
     * @param keyLenEnum rsa key length
     * @param keyData key data
     */
    int rsaLoadKey(int keyIndex, RSAKeyTypeEnum type, RSAKeyLenEnum keyLenEnum, byte[] keyData);

    /**
     * Calculate data by rsa key.
     * @param keyIndex rsa key index
     * @param type rsa key type
     * @param calcMode calculate mode
     * @param padding padding flag
     * @param data data to be calculated
     */
    byte[] rsaCalcData(int keyIndex, RSAKeyTypeEnum type, CalcModeEnum calcMode, boolean padding, byte[] data);

    /**
     * Tests for a stored key by index alone, without naming a key family. Working keys need more
     * than an index to identify them: deleteWKey and writeWKey both take the index together with a
     * WorkKeyTypeEnum. So when the caller knows the type, the overload below is the precise check
     * for a working key.
     */
    boolean isKeyExist(int keyIndex);

    /**
     * Names a working key the same way writeWKey and deleteWKey do, by index plus WorkKeyTypeEnum.
     * For example, a key written with writeWKey(5, type, ...) is checked here with (5, type). The
     * same index under another type is a different key.
     */
    boolean isKeyExist(int keyIndex, WorkKeyTypeEnum keyType);

    /**
     * Reports whether an external pinpad is present. externalPinPadGetSn and externalPinPadDisp
     * address that device, and initExternalPinPadComm sets up the link to it by serial port number
     * or by a CommInterface.
     */
    boolean isExistExtPinPad();

    /**
     * A void setter with no key index, so the chosen DukptAESGenerateKeyTypeEnum can only affect
     * DUKPT calls made after it. dukptKeyInjectByTransportKey, usInjectCipherKey and the
     * deprecated dukptDecrypt take the same enum as a direct parameter instead.
     */
    void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum type);

    /**
     * Computes a MAC over data with the key at keyIndex, naming only the MAC algorithm. There is
     * no length parameter, unlike calcByWKey and desByWKey, so the array's own length is the only
     * length available. The overloads below add either a DesKeyModeEnum or a DukptKeyModeEnum to
     * choose the key mode per call.
     */
    byte[] calcMac(int keyIndex, MacAlgorithmModeEnum algorithmMode, byte[] data);

    /**
     * Adds a DesKeyModeEnum, the same mode type that calcByAuk and desByWKey take. A caller that
     * already passes a key mode to those methods can pass the same value here for a MAC under that
     * key.
     */
    byte[] calcMac(int keyIndex, MacAlgorithmModeEnum algorithmMode, DesKeyModeEnum keyMode, byte[] data);

    /**
     * Adds a DukptKeyModeEnum, the mode type shared with dukptEncrypt, accountEncrypt and
     * dukptDecryptV2, so the MAC is requested under a DUKPT key mode. Because Java picks the
     * overload by the static type of that argument, passing a DesKeyModeEnum or a DukptKeyModeEnum
     * selects a different method.
     */
    byte[] calcMac(int keyIndex, MacAlgorithmModeEnum algorithmMode, DukptKeyModeEnum keyMode, byte[] data);

    /**
     * Calculate HMAC.
     * @param keyIndex key index
     * @param data data to be calculated
     */
    byte[] calHmac(int keyIndex, byte[] data);

    /**
     * Calculate data by auk key.
     * @param keyIndex key index
     * @param data data to be calculated
     * @param dataLength data length
     * @param keyMode key mode
     * @param calcMode calculate mode
     */
    byte[] calcByAuk(int keyIndex, byte[] data, int dataLength, DesKeyModeEnum keyMode, CalcModeEnum calcMode);

    /**
     * Calculate data by working key.
     * @param keyIndex W key index
     * @param keyType working key type
     * @param data data to be calculated
     * @param dataLength data length
     * @param calcMode calculate mode
     */
    byte[] calcByWKey(int keyIndex, WorkKeyTypeEnum keyType, byte[] data, int dataLength, CalcModeEnum calcMode);

    /**
     * DES calculate data by working key.
     * @param keyIndex W key index
     * @param keyType working key type
     * @param data data to be calculated
     * @param dataLength data length
     * @param keyMode key mode
     * @param calcMode calculate mode
     */
    byte[] desByWKey(int keyIndex, WorkKeyTypeEnum keyType, byte[] data, int dataLength, DesKeyModeEnum keyMode, CalcModeEnum calcMode);

    /**
     * Takes a single byte buffer and returns a String, not the int status used by the other
     * injection methods. Success therefore cannot be tested as a 0 return here, and callers must
     * read the returned text instead.
     */
    String usInjectRsaPK(byte[] buffer);

    /**
     * Inject dukpt cipher key.
     *
     * @param keyIndex DUKPT seed keyIndex
     * @param keyVersion key version
     * @param algorithmMode WorkKeyTypeEnum
     * @param dukptKeyTypeEnum DukptKeyTypeEnum
     * @param calcModeEnum CalcModeEnum
     * @param ksn byte[]
     * @param keyData byte[]
     * @return 0: success
     *         others failed
     */
    int dukptCipherKeyInject(int keyIndex, int keyVersion, WorkKeyTypeEnum algorithmMode, DukptKeyTypeEnum dukptKeyTypeEnum
            ,CalcModeEnum calcModeEnum,byte[] ksn, byte[] keyData);

    /**
     * DUKPT encrypt data
     *
     * @param keyIndex specifies the DUKPT seed keyIndex
     * @param keyMode key mode
     * @param ksn KSN
     * @param dataLength
     * @return null : failed
     *         others encrypt data
     */
    byte[] dukptEncrypt(int keyIndex, DukptKeyModeEnum keyMode, byte[] ksn, int dataLength);

    /**
     * Differs from the overload above, which passes a ksn and a length but no data. This form
     * passes the plaintext data, an explicit DesAlgorithmModeEnum and an IV on every call.
     * dataLength travels beside data, as in encryptByMKey. accountEncrypt below has exactly the
     * same parameter list, so the two can be swapped by name alone.
     */
    byte[] dukptEncrypt(int keyIndex, DukptKeyModeEnum keyMode, byte[] data, int dataLength, DesAlgorithmModeEnum algorithmMode, byte[] iv);

    /**
     * Encrypt account data by DUKPT key.
     */
    byte[] accountEncrypt(int keyIndex, DukptKeyModeEnum keyMode, byte[] data, int dataLength, DesAlgorithmModeEnum algorithmMode, byte[] iv);

    @Deprecated
    byte[] dukptDecrypt(int keyIndex, DesAlgorithmModeEnum algorithmModeEnum ,DukptKeyModeEnum keyMode ,DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, byte[] ksn, int dataLen ,byte[] enc);

    /**
     * Stores keyData as a DUKPT key under keyIndex along with its KSN and version, with no
     * transport key, calc mode or generate type. The argument order differs from
     * dukptCipherKeyInject and dukptKeyInjectByTransportKey, which put keyVersion second: here the
     * enum comes second and keyVersion fourth, after ksn. Check positions when moving calls
     * between these methods.
     */
    int dukptKeyInject(int keyIndex,DukptKeyTypeEnum dukptKeyTypeEnum, byte[] ksn, int keyVersion, byte[] keyData);

    /**
     * Matches the deprecated dukptDecrypt with the generate-type enum removed and every other
     * argument in the same order. Migrating a call only means deleting that one argument.
     */
    byte[] dukptDecryptV2(int keyIndex, DesAlgorithmModeEnum algorithmMode ,DukptKeyModeEnum keyMode , byte[] ksn, int dataLen ,byte[] enc);

    /**
     * The isAuk flag comes before the index, unlike the other key methods here, where keyIndex is
     * first. calcByAuk is the other method that works with AUK keys. This method returns int,
     * while deleteMKey and deleteWKey return boolean, so the success test differs between them.
     */
    int dukptDeleteKey(boolean isAuk,int keyIndex);

    /**
     * get ksn info.
     *
     * @param keyIndex dukpt config index.
     * @return ksn info.
     */
    byte[] dukptCurrentKsn(int keyIndex);

    /**
     * Increase ksn.
     *
     * @param keyIndex dukpt config index.
     */
    void dukptKsnIncrease(int keyIndex);

    /**
     * Electronic signature.
     *
     * @param featureCode feature code.
     * @param timeout Waiting time.
     * @param listener OnSignatureListener.
     */
    int elecSignature(String featureCode, int timeout, OnSignatureListener listener);

    /**
     * Password entry in the secure-key-entry flow. Like inputSecureKeyComponent, it takes a
     * timeout, an input-mode enum from PinpadSecureKeyEntry and a listener. Since the return is a
     * plain int, the OnPinpadSecureManagerPwdListener is how anything entered reaches the caller.
     */
    int inputSecureManagerPwd(int timeout, ManagerPwdInputMode managerPwdInputMode, OnPinpadSecureManagerPwdListener listener);

    /**
     * Takes the same key description as dukptKeyInjectByTransportKey: index, DukptKeyTypeEnum,
     * DukptAESGenerateKeyTypeEnum, ksn and keyData. It takes no key version, transport key or
     * cipher type. Unlike dukptKeyInject and dukptCipherKeyInject, no version is stored with the
     * key.
     */
    int usInjectCipherKey(int keyIndex, DukptKeyTypeEnum dukptKeyTypeEnum,DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, byte[] ksn, byte[] keyData);

    /**
     * Inject TR31 working key.
     * @param keyIndex key index
     * @param trData tr31 data
     */
    byte[] injectTR31WK(int keyIndex, byte[] trData);

    /**
     * Inject KBPK.
     * @param tr31Key kbpk index
     * @param injectIccData key data
     * @param iccDataLen key data length
     */
    int injectKBPK(int tr31Key, byte[] injectIccData, int iccDataLen);

    /**
     * Inject dukpt key with TR31.
     * @param keyIndex key index
     * @param keyVersion key version
     * @param encryptData tr31 data
     */
    int dukptKeyInjectWithTR31 (int keyIndex, int keyVersion, byte[] encryptData);

    /**
     * Inject TR31 key.
     * @param encryptData tr31 data
     */
    int injectTr31Key (int keyIndex, int writeKeyType, byte[] encryptData, byte[] fileName);

    /**
     * Inject TR31 key.
     * @param encryptData tr31 data
     */
    int injectTr31Key (int keyIndex, int writeKeyType, byte[] encryptData, byte[] fileName, byte[] fileKeyVersion);

    /**
     * Inject TR31 key with TMK.
     * @param encryptData tr31 data
     */
    int injectTr31KeyWithTMK (int keyIndex, int writeKeyType, byte[] encryptData, byte[] fileName);
}
