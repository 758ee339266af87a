/*
 * The external PIN pad attached to a serial port of the terminal: keys, cipher and MAC, PIN and
 * keypad entry, display, LEDs and sound, DUKPT. Methods returning int give 0 on success and a
 * negative code on failure (-2 bad argument, -3 timeout).
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;

public interface ExtPinPad {

    /** Selects the serial port and its settings (null: the defaults). */
    void initExtPinPad(int comNo, SerialCfgEntity serialCfgEntity);

    int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType, byte[] mk);

    /** Loads a master key sent encrypted under the master key decKeyIdx. */
    int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType, ExtPinPadCipherModeEnum cipherModeEnum,
                       int decKeyIdx, byte[] iv, byte[] mkCipher);

    int writeWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum keyAlgType,
                     ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] wk);

    boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum wKeyType);

    byte[] calcByMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum,
                           byte[] iv, byte[] data);

    byte[] calcByWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum algTypeEnum,
                         ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data, CalcModeEnum calcModeEnum);

    byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, ExtPinPadCipherModeEnum cipherModeEnum,
                   byte[] iv, byte[] data);

    /** Starts online PIN entry (timeout in seconds); the PIN block goes to the listener. */
    int inputPin(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algModeEnum, PinAlgorithmModeEnum pinAlg, int minLen,
                 int maxLen, String cardNumber, int timeout, OnExtPinPadInputPinListener listener);

    /** Cancels what the pad is doing and returns it to its idle screen. */
    void backToMainScreen();

    String extPinPadGetSn();

    int lcdShowText(int line, int startColumn, boolean isOpenLight, LcdDisplayModeEnum displayModeEnum,
                    LcdAlignEnum alignEnum, byte[] content);

    int loadDotMatrixImage(int showMode, int x, int y, int width, int height, DotMatrixImgNameEnum imgNameEnum,
                           byte[] imageData);

    int showDotMatrixImage(int x, int y, int width, int height, DotMatrixImgNameEnum imgNameEnum);

    int lcdShowImage(int x, int y, int width, int height, String imageName);

    void lcdClean();

    int setLedLight(boolean blue, boolean yellow, boolean green, boolean red);

    void beep(boolean isSuccessBeep);

    void beep(int soundID);

    /** Volume 0 to 7. */
    int setBeepVolume(int volume);

    ExtPinPadInfoEntity getExtPinPadInfo();

    /** Amount entry (timeout in seconds); returns the amount as hex digits, null on failure. */
    String inputAmount(int line, int decimalDigit, LcdDisplayModeEnum displayModeEnum, LcdAlignEnum alignEnum,
                       int timeout);

    void inputAmount(int line, int decimalDigit, LcdAlignEnum alignEnum, int timeout,
                     OnExtPinPadInputAmountListener listener);

    int inputText(int line, LcdDisplayModeEnum displayModeEnum, LcdAlignEnum alignEnum, int timeout,
                  OnExtPinPadInputTextListener listener);

    int extPinPadKeyEcho(byte[] keyCodes, int timeout);

    void extPinPadKeyEcho(byte[] keyCodes, int timeout, OnExtPinPadKeyEchoListener listener);

    /** Switches the pad between peripheral mode (true) and its own mode. */
    int extPinPadChangeMode(boolean isPeripheralMode);

    /** Offline PIN entry for the EMV kernel (timeout in seconds). */
    int inputOfflinePin(int minLen, int maxLen, int timeout, OnPinPadInputListener listener);

    int dukptInjectKey(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum generateKeyType,
                       DukptKeyTypeEnum dukptKeyType, byte[] keyData, byte[] ksnData);

    byte[] dukptGetKsn(int keyIndex, DukptAlgorithmModeEnum algType);

    int dukptIncreaseKsn(int keyIndex, DukptAlgorithmModeEnum algType);

    int dukptInputPin(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyType,
                      PinAlgorithmModeEnum pinFormat, String cardNumber, int minLen, int maxLen, int timeout,
                      OnExtPinPadInputPinListener listener);

    /** DUKPT PIN entry with a prompt line (algType 0 to 2, keyType 0 to 4). */
    int dukptInputPin(int keyIndex, int algType, int keyType, int pinFormat, String cardNumber, int minLen,
                      int maxLen, int timeout, LcdAlignEnum lcdAlignEnum, int line, byte[] content,
                      OnExtPinPadInputPinListener listener);

    byte[] dukptCalcMac(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyType,
                        MacAlgorithmModeEnum macMode, byte[] data);

    byte[] dukptEncrypt(int keyIndex, DukptAlgorithmModeEnum algType, ExtPinPadCipherModeEnum cipherModeEnum,
                        byte[] iv, byte[] data);
}
