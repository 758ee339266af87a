/*
 * Drives an external PIN pad over a serial link by packing each request into a byte array and
 * sending it through an ExternalComm framer with a two-byte frame class, then reading an optional
 * ack and a reply. Replies are mapped to an int status, a byte array or a listener callback. The
 * port number, the serial settings and the CommInterface that forwards to the Ddi serial calls are
 * all static, so every instance and framer shares them. Nearly every exchange ends with
 * commClearBuffer and commClose. Work-key slots come from getWorkIdxByMasterIdx, and algorithm
 * codes come from getAlgType.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.external.OnFrameListener;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.executor.ExecutorFactory;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrComAttr;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ExtPinPadImpl implements ExtPinPad {

    private static final int DES_LEN = 8; // DES密钥长度
    private static final int TDES_LEN = 16; // 2DES密钥长度
    private static final int TRIPLE_DES_LEN = 24; // 3DES密钥长度
    private static final int MASTER_KEY_MAX_IDX = 112; // 主密钥存储索引最大值

    /**
     * Port number read by every mCommInterface call at the moment of the call. Changing it through
     * initConCfg or initExtPinPad therefore redirects all instances at once, including framers
     * built earlier.
     */
    public static int mCom = 0;
    /**
     * Static serial settings passed to Ddi.ddi_com_open on each commOpen. Because the object is
     * shared, a later initExtPinPad on any instance changes baud, parity and framing for all of
     * them.
     */
    private static StrComAttr mComCfg = new StrComAttr();

    private static final byte[] gTran_key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Framer that wraps mCommInterface. It is rebuilt by the constructor and by initExtPinPad, and
     * every command in this class goes through it.
     */
    private ExternalComm mPinPadFrame;

    /**
     * Bridges the framer to the Ddi serial API using the current mCom and mComCfg. Each method
     * returns the driver's result unchanged, except commRead, which remaps its codes.
     */
    public static final CommInterface mCommInterface = new CommInterface() {
        @Override
        public int commOpen() {
            LogUtils.debug("mCon =  {}", mCom);
            return Ddi.ddi_com_open(mCom, mComCfg);
        }

        @Override
        public int commWrite(byte[] data, int len) {
            return Ddi.ddi_com_write(mCom, data, len);
        }

        @Override
        public int commRead(byte[] data, int len) {
            // Driver -1 means nothing arrived, so it becomes 0 bytes read rather than an error.
            // Any other result of 0 or below becomes -1. For example, a driver return of 0 yields
            // -1, while a return of 12 passes through as 12.
            int ret = Ddi.ddi_com_read(mCom, data, len);
            // 外设读取不到数据也认为是成功，返回读取0个数据即可
            if (ret == -1) {
                return 0;
            } else if (ret <= 0) {
                return -1;
            }

            return ret;
        }

        @Override
        public void commClearBuffer() {
            LogUtils.debug("clear buffer");
            Ddi.ddi_com_clear(mCom);
        }

        @Override
        public void commClose() {
            Ddi.ddi_com_close(mCom);
        }
    };

    /**
     * Resets the shared serial settings to 38400 baud, parity code 0, 8 data bits and 1 stop bit.
     * It then picks the port number from the device model property: 101 or 1 for the listed
     * models, and 0 for anything else.
     */
    private void initConCfg() {
        mComCfg.setBaud(38400);
        mComCfg.setParity(0);
        mComCfg.setDatabits(8);
        mComCfg.setStopbits(1);

        // The model comes from ro.xgd.type. It falls back to ro.product.model when that property
        // is absent, and to an empty string when both are absent, which selects port 0.
        String model = Utils.getProperty("ro.product.model", "");
        String xgdmodel = Utils.getProperty("ro.xgd.type", model);
        LogUtils.debug("current model:{}", xgdmodel);
        if ("N86".equals(xgdmodel)) {
            mCom = 101;
        } else if ("N82".equals(xgdmodel) || "CT20".equals(xgdmodel)) {
            mCom = 1;
        } else {
            mCom = 0;
        }
    }

    /**
     * Applies the default serial settings and port before the framer is built, so the first
     * command uses them unless initExtPinPad is called first.
     */
    public ExtPinPadImpl(final Context context) {
        initConCfg();
        mPinPadFrame = new ExternalComm(mCommInterface);
    }

    /**
     * With a null config this restores the defaults from initConCfg; otherwise it copies the
     * caller's settings. In both cases comNo then overrides whatever port initConCfg chose, and a
     * new framer replaces the old one.
     */
    @Override
    public void initExtPinPad(int comNo, SerialCfgEntity serialCfgEntity) {
        // 串口配置参数为空，则使用默认配置
        if (serialCfgEntity == null) {
            initConCfg();
        } else {
            mComCfg.setBaud(serialCfgEntity.getBaudRate());
            // Parity characters map to driver codes: 'e' becomes 2 and 'n' becomes 0. Every other
            // character, including upper-case letters, falls to 1.
            switch (serialCfgEntity.getParity()) {
                case 'e':
                    mComCfg.setParity(2);
                    break;
                case 'n':
                    mComCfg.setParity(0);
                    break;
                default:
                    mComCfg.setParity(1);
                    break;
            }
            mComCfg.setDatabits(serialCfgEntity.getDataBits());
            mComCfg.setStopbits(serialCfgEntity.getStopBits());
        }

        mCom = comNo;
        mPinPadFrame = new ExternalComm(mCommInterface);
    }

    /** Talks to the pad over the given link instead of the serial port (PinPad.initExternalPinPadComm). */
    public void initExtPinPad(CommInterface commInterface) {
        mPinPadFrame = new ExternalComm(commInterface);
    }

    /**
     * Loads a plaintext master key into slot mKeyIdx (0 to 112). It returns -2 for bad arguments
     * or a key length the algorithm doesn't accept, -1 if sending fails or the device reports a
     * non-zero status, 0 on success, and the framer's own non-positive code if no reply arrives
     * within 1000 ms.
     */
    @Override
    public int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType, byte[] mk) {
        byte[] sendData = new byte[128];

        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if (mk == null) {
            LogUtils.debug("mk null");
            return -2;
        }

        int idx = 0;
        int keyLen = mk.length;
        // The algorithm code is derived from the key length. For example, a 16-byte DES key yields
        // code 1 and a 24-byte AES key yields code 5; any other length returns -2 before anything
        // is sent.
        int algType = getAlgType(keyAlgType, keyLen);
        if (algType < 0) {
            return algType;
        }

        // Payload is command 0x90, algorithm code, slot, key length and key bytes. The 24-byte
        // length limit from getAlgType keeps this well inside the 128-byte buffer.
        sendData[idx++] = (byte) 0x90;
        sendData[idx++] = (byte) algType;
        sendData[idx++] = (byte) mKeyIdx;
        sendData[idx++] = (byte) keyLen;
        System.arraycopy(mk, 0, sendData, idx, keyLen);
        idx += keyLen;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("writeMasterKey err {}", ret);
            return -1;
        }

        byte[] outData = new byte[32];
        ret = mPinPadFrame.receiveFrameData(outData, 1000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        // The buffer is cleared and the port closed before the reply is inspected, so the port is
        // released on both the success and the status-error paths.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(rcv));

            // The first reply byte is the device status; 0 means the key was stored.
            if (rcv[0] == 0) {
                return 0;
            } else {
                return -1;
            }
        }

        return ret;
    }

    /**
     * Loads an encrypted master key by having the pad decrypt mkCipher under the key in slot
     * decKeyIdx and store the result in slot mKeyIdx. A null result maps to -1 and any returned
     * data to 0.
     */
    @Override
    public int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType, ExtPinPadCipherModeEnum cipherModeEnum, int decKeyIdx, byte[] iv, byte[] mkCipher) {

        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || decKeyIdx < 0 || keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if (mkCipher == null) {
            LogUtils.debug("mk is null");
            return -2;
        }

        // decKeyIdx goes in as the key index and mKeyIdx as decryptByKey's destination index. A
        // null work-key type makes decryptByKey mark the source as a master key.
        byte[] result = decryptByKey(decKeyIdx, mKeyIdx, keyAlgType, null, cipherModeEnum, iv, mkCipher);
        return result != null ? 0 : -1;
    }

    /**
     * Variant of encrypted master-key loading that uses command 0xA0. It carries the decrypting
     * slot, the target slot and the cipher mode in one frame. The algorithm code is derived from
     * the ciphertext length, so the ciphertext must be exactly 8, 16 or 24 bytes for DES, 16 for
     * SM4, or 16 or 24 for AES.
     */
    private int writeMasterKeyByTEK(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType, ExtPinPadCipherModeEnum cipherModeEnum, int decKeyIdx, byte[] mkCipher) {
        byte[] sendData = new byte[128];

        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || decKeyIdx < 0 || keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if (mkCipher == null) {
            LogUtils.debug("mk null");
            return -2;
        }

        int idx = 0;
        int keyLen = mkCipher.length;
        int algType = getAlgType(keyAlgType, keyLen);
        if (algType < 0) {
            return algType;
        }

        sendData[idx++] = (byte) 0xA0;
        sendData[idx++] = (byte) algType;
        sendData[idx++] = (byte) decKeyIdx; // TMK index
        sendData[idx++] = (byte) mKeyIdx; // 注入密钥idx
        sendData[idx++] = (byte) (cipherModeEnum == ExtPinPadCipherModeEnum.CBC ? 1 : 0); // cipherMode
        sendData[idx++] = (byte) keyLen;
        // Both check-value bytes are sent as zero, and no IV is sent in this frame.
        sendData[idx++] = 0; // 密钥校验
        sendData[idx++] = 0;

        System.arraycopy(mkCipher, 0, sendData, idx, keyLen);
        idx += keyLen;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("writeMasterKey err {}", ret);
            return -1;
        }

        byte[] outData = new byte[32];
        ret = mPinPadFrame.receiveFrameData(outData, 1000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(rcv));

            if (rcv[0] == 0) {
                return 0;
            } else {
                return -1;
            }
        }

        return ret;
    }

    /**
     * Loads a work key under master slot mKeyIdx. The key goes into the sub-slot that
     * getWorkIdxByMasterIdx assigns to wKeyType, decrypted on the pad with the given cipher mode.
     * The return codes follow the plaintext writeMasterKey.
     */
    @Override
    public int writeWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum keyAlgType, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] wk) {
        byte[] sendData = new byte[128];

        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if (wk == null) {
            LogUtils.debug("wk is null");
            return -2;
        }

        int idx = 0;
        int keyLen = wk.length;
        int algType = getAlgType(keyAlgType, keyLen);
        if (algType < 0) {
            return algType;
        }

        // 工作密钥index
        int realIndex = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
        // Example: master slot 3 with PINKEY gives 3*4+1 = 13, so the key is written to slot 13.
        LogUtils.debug("WKey realIndex:{}", realIndex);
        if (realIndex < 0 || realIndex > 0xFF) {
            return -2;
        }

        // Payload is 0x91, algorithm code, master slot, work slot, mode flag (1 for CBC, otherwise
        // 0), key length, a zero check byte, an IV length with the IV, and the key bytes.
        sendData[idx++] = (byte) 0x91;
        sendData[idx++] = (byte) algType;
        sendData[idx++] = (byte) mKeyIdx;
        sendData[idx++] = (byte) realIndex;
        sendData[idx++] = (byte) (cipherModeEnum == ExtPinPadCipherModeEnum.CBC ? 1 : 0);
        sendData[idx++] = (byte) keyLen;
        sendData[idx++] = 0; // 密钥校验
        // The IV is omitted by writing a length of 0 when it is null or empty, or when the mode is
        // ECB. A CBC call without an IV therefore sends no IV.
        if (iv == null || iv.length == 0 || cipherModeEnum == ExtPinPadCipherModeEnum.ECB) {
            sendData[idx++] = 0;
        } else {
            sendData[idx++] = (byte) iv.length;
            System.arraycopy(iv, 0, sendData, idx, iv.length);
            idx += iv.length;
        }

        System.arraycopy(wk, 0, sendData, idx, keyLen);
        idx += keyLen;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("writeWorkKey err {}", ret);
            return -1;
        }

        byte[] outData = new byte[32];
        ret = mPinPadFrame.receiveFrameData(outData, 1000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("writeWorkKey返回数据:{}", ByteUtils.byteArray2HexString(rcv));

            if (rcv[0] == 0) {
                return 0;
            } else {
                return -1;
            }
        }

        return ret;
    }

    /**
     * Asks the pad whether a key exists. With a null wKeyType it checks master slot mKeyIdx;
     * otherwise it checks the derived work slot. It returns true only when a reply arrives and its
     * status byte is 0; send failures and timeouts give false.
     */
    @Override
    public boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum wKeyType) {
        byte[] sendData = new byte[128];
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return false;
        }

        int realIdx = mKeyIdx;
        if (wKeyType != null) {
            realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
            LogUtils.debug("{} realIdx:{}", wKeyType, realIdx);
        }

        // The slot number is sent as the 4-byte form that ByteUtils.intToBytes2 produces, copied
        // after the fixed header.
        byte[] idxByte = ByteUtils.intToBytes2(realIdx);
        int sendIdx = 0;
        sendData[sendIdx++] = (byte) 0x9F;
        sendData[sendIdx++] = 0;
        sendData[sendIdx++] = 0;
        sendData[sendIdx++] = 0;
        sendData[sendIdx++] = 1;
        sendData[sendIdx++] = 8;
        sendData[sendIdx++] = 0;
        sendData[sendIdx++] = 0;
        sendData[sendIdx++] = 0;
        // A position byte of 0 selects the master-key area and 1 selects the work-key area,
        // matching the way realIdx was chosen above.
        sendData[sendIdx++] = (byte) (wKeyType == null ? 0 : 1); // key position

        System.arraycopy(idxByte, 0, sendData, sendIdx, 4);
        sendIdx += 4;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, sendIdx));
        if (ret != 0) {
            LogUtils.debug("send data err: {}", ret);
            return false;
        }

        byte[] outData = new byte[32];
        ret = mPinPadFrame.receiveFrameData(outData, 1000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(rcv));

            return rcv[0] == 0;
        }

        return false;
    }

    /**
     * Encrypts with a master key directly, because encryptByKey treats a null work-key type as the
     * master-key area.
     */
    @Override
    public byte[] calcByMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        return encryptByKey(mKeyIdx, null, algTypeEnum, cipherModeEnum, iv, data);
    }

    /**
     * Requires data, wKeyType and cipherModeEnum. ENCRYPT routes to encryptByKey. Any other
     * calcModeEnum, including null, routes to decryptByKey with destination index 0.
     */
    @Override
    public byte[] calcByWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum algTypeEnum,
                                ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data, CalcModeEnum calcModeEnum) {
        if (data == null || wKeyType == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }

        if (calcModeEnum == CalcModeEnum.ENCRYPT) {
            return encryptByKey(mKeyIdx, wKeyType, algTypeEnum, cipherModeEnum, iv, data);
        } else {
            return decryptByKey(mKeyIdx, 0, algTypeEnum, wKeyType, cipherModeEnum, iv, data);
        }
    }

    /**
     * Encrypts data on the pad with a master key (wKeyType null) or a work key. It returns exactly
     * as many bytes as the padded input. It returns null for a bad index, missing data or mode, a
     * wrong-length AES IV, a send failure, a timeout, or a non-zero status.
     */
    private byte[] encryptByKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum algTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        byte[] sendData;
        byte[] outData;

        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }

        if (data == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }

        int dataLen;
        byte[] srcData;
        // Input is zero-padded up to the block size, 16 bytes for AES and 8 otherwise. For
        // example, 13 bytes becomes 16 under either algorithm, 17 bytes becomes 32 under AES and
        // 24 otherwise, and an empty array stays empty.
        if (algTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            dataLen = (data.length + 16 - 1) / 16 * 16; // 计算16的倍数
            srcData = new byte[dataLen];
        } else {
            dataLen = (data.length + 8 - 1) / 8 * 8; // 计算8的倍数
            srcData = new byte[dataLen];
        }

        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("desEncryptByKey srcData:{}", ByteUtils.byteArray2HexString(srcData));

        // The extra 32 bytes leave room for the header and IV when sending, and for the status
        // byte ahead of the ciphertext when receiving.
        sendData = new byte[srcData.length + 32];
        outData = new byte[srcData.length + 32];

        // 工作密钥index
        int realIdx = mKeyIdx;
        if (wKeyType != null) {
            realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
            LogUtils.debug("{} realIdx:{}", wKeyType, realIdx);
        }
        if (realIdx < 0 || realIdx > 0xFF) {
            return null;
        }

        int sendIdx = 0;
        // The command byte is 0x94 for AES and 0x92 for every other algorithm, including a null
        // algTypeEnum.
        if (algTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            sendData[sendIdx++] = (byte) 0x94;

            if (iv != null && iv.length != 16) {
                LogUtils.error("iv length error");
                return null;
            }
        } else {
            sendData[sendIdx++] = (byte) 0x92;
        }

        sendData[sendIdx++] = (byte) (wKeyType == null ? 0 : 1); // 1-工作密钥，0-主密钥
        sendData[sendIdx++] = (byte) realIdx;

        // ECB drops any IV, so the IV length written below is 0 in that mode.
        switch (cipherModeEnum) {
            case ECB:
                sendData[sendIdx++] = 0x00;
                iv = null;
                break;
            case CBC:
                sendData[sendIdx++] = 0x01;
                break;
        }

        // The padded length goes out as two bytes from short2ByteArrayHigh. Because of the short
        // cast, inputs padded beyond 32767 bytes do not keep their length.
        byte[] dataLenByteArray = ByteUtils.short2ByteArrayHigh((short) dataLen);
        sendData[sendIdx++] = dataLenByteArray[0]; // 数据长度
        sendData[sendIdx++] = dataLenByteArray[1];
        if (iv == null) {
            sendData[sendIdx++] = 0;
        } else {
            sendData[sendIdx++] = (byte) iv.length;
            System.arraycopy(iv, 0, sendData, sendIdx, iv.length);
            sendIdx += iv.length;
        }

        System.arraycopy(srcData, 0, sendData, sendIdx, srcData.length);
        sendIdx += srcData.length;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, sendIdx));
        if (ret != 0) {
            LogUtils.debug("desEncryptByKey err {}", ret);
            return null;
        }

        // Crypto replies get 3000 ms, longer than the 1000 ms used by the key-loading commands.
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("加密返回数据:{}", ByteUtils.byteArray2HexString(rcv));

            // A reply with status 0 carries the result from offset 1. Exactly srcData.length bytes
            // are copied out of the receive buffer.
            if (rcv[0] == 0) {
                byte[] encryptedData = new byte[srcData.length];
                System.arraycopy(outData, 1, encryptedData, 0, encryptedData.length);
                return encryptedData;
            }
        }

        return null;
    }

    /**
     * Mirror of encryptByKey using commands 0x95 (AES) and 0x93 (others), with an extra
     * destination-index byte after the key index. writeMasterKey uses that byte as the slot that
     * receives the decrypted key, while calcByWorkKey passes 0. The padding, IV checks and reply
     * parsing match encryptByKey.
     */
    private byte[] decryptByKey(int mKeyIdx, int dstIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, WorkKeyTypeEnum wKeyType,
                                ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        byte[] sendData;
        byte[] outData;

        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }

        if (data == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }

        int dataLen;
        byte[] srcData;
        if (keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            dataLen = (data.length + 16 - 1) / 16 * 16; // 计算16的倍数
            srcData = new byte[dataLen];
        } else {
            dataLen = (data.length + 8 - 1) / 8 * 8; // 计算8的倍数
            srcData = new byte[dataLen];
        }

        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("desEncryptByKey srcData:{}", ByteUtils.byteArray2HexString(srcData));

        sendData = new byte[srcData.length + 32];
        outData = new byte[srcData.length + 32];

        // 工作密钥index
        int realIdx = mKeyIdx;
        if (wKeyType != null) {
            realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
            LogUtils.debug("{} realIdx:{}", wKeyType, realIdx);
        }
        if (realIdx < 0 || realIdx > 0xFF) {
            return null;
        }

        int sendIdx = 0;
        if (keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            sendData[sendIdx++] = (byte) 0x95;

            if (iv != null && iv.length != 16) {
                LogUtils.error("iv length error");
                return null;
            }
        } else {
            sendData[sendIdx++] = (byte) 0x93;
        }

        sendData[sendIdx++] = (byte) (wKeyType == null ? 0 : 1); // 1-工作密钥，0-主密钥
        sendData[sendIdx++] = (byte) realIdx;
        sendData[sendIdx++] = (byte) dstIdx;

        switch (cipherModeEnum) {
            case ECB:
                sendData[sendIdx++] = 0x00;
                iv = null;
                break;
            case CBC:
                sendData[sendIdx++] = 0x01;
                break;
        }

        byte[] dataLenByteArray = ByteUtils.short2ByteArrayHigh((short) dataLen);
        sendData[sendIdx++] = dataLenByteArray[0]; // 数据长度
        sendData[sendIdx++] = dataLenByteArray[1];
        if (iv == null) {
            sendData[sendIdx++] = 0;
        } else {
            sendData[sendIdx++] = (byte) iv.length;
            System.arraycopy(iv, 0, sendData, sendIdx, iv.length);
            sendIdx += iv.length;
        }

        System.arraycopy(srcData, 0, sendData, sendIdx, srcData.length);
        sendIdx += srcData.length;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, sendIdx));
        if (ret != 0) {
            LogUtils.debug("desEncryptByKey err {}", ret);
            return null;
        }

        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("加密返回数据:{}", ByteUtils.byteArray2HexString(rcv));

            if (rcv[0] == 0) {
                byte[] decryptedData = new byte[srcData.length];
                System.arraycopy(outData, 1, decryptedData, 0, decryptedData.length);
                return decryptedData;
            }
        }

        return null;
    }

    /**
     * Computes a MAC with the MAC work key of master slot mKeyIdx, using the extended 0x15/0xDC
     * frame. Only the CBC and X919 MAC modes are accepted, and a CBC cipherModeEnum is refused
     * outright. iv is not read. The result is the reply bytes from offset 5 on, or null on any
     * failure.
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        byte[] sendData;
        byte[] outData;

        LogUtils.debug("calcMac mKeyIdx:{} macAlgMode:{}", mKeyIdx, macAlgMode);
        if (macAlgMode == null || data == null) {
            LogUtils.error("parameter is null");
            return null;
        }

        if (cipherModeEnum == ExtPinPadCipherModeEnum.CBC) {
            LogUtils.error("So far don't support CBC");
            return null;
        }
        // Example: 20 data bytes are zero-padded to 24 before sending.
        int dataLen = (data.length + 8 - 1) / 8 * 8; // 计算8的倍数
        byte[] srcData = new byte[dataLen];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("calcMac srcData:{}", ByteUtils.byteArray2HexString(srcData));

        sendData = new byte[srcData.length + 32];
        outData = new byte[64];

        // 工作密钥index
        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.MACKEY, true);
        // The MAC key sits at offset 0 within the four sub-slots of a master slot. For example,
        // master slot 2 uses slot 8.
        LogUtils.debug("MACKEY realIdx:{}", realIdx);
        if (realIdx < 0 || realIdx > 0xFF) {
            return null;
        }

        int sendIdx = 0;
        // These four header bytes select the MAC function within the extended frame class
        // 0x15/0xDC. They are followed by the key slot, the MAC mode, a zero operation type, the
        // 2-byte length, a zero padding flag and the data.
        sendData[sendIdx++] = 0x01;
        sendData[sendIdx++] = 0x11;
        sendData[sendIdx++] = 0x10;
        sendData[sendIdx++] = 0x32;
        sendData[sendIdx++] = (byte) realIdx;
        switch (macAlgMode) {
            case CBC:
                sendData[sendIdx++] = 0x00;
                break;
            case X919:
                sendData[sendIdx++] = 0x01;
                break;
            default:
                LogUtils.error("{} don't support", macAlgMode);
                return null;
        }
        // 密钥运算类型
        sendData[sendIdx++] = 0x00; // 加密后计算

        byte[] dataLenByteArray = ByteUtils.short2ByteArrayHigh((short) dataLen);
        sendData[sendIdx++] = dataLenByteArray[0];
        sendData[sendIdx++] = dataLenByteArray[1];
        sendData[sendIdx++] = 0x00; // 填充方式，默认0

        System.arraycopy(srcData, 0, sendData, sendIdx, srcData.length);
        sendIdx += srcData.length;

        int ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, sendIdx));
        if (ret != 0) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }

        // This frame class is acknowledged before the result is sent. The ack must arrive within
        // 1000 ms, or null is returned without reading a reply.
        ret = mPinPadFrame.receiveAckFrame(1000);
        if (ret != 0) {
            LogUtils.error("receive ack error:{}", ret);
            return null;
        }

        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("计算MAC返回数据:{}", ByteUtils.byteArray2HexString(rcv));

            // Only replies longer than 8 bytes count. The MAC is everything after the first 5
            // bytes, so a 13-byte reply yields an 8-byte MAC.
            if (rcv.length > 8) {
                return Arrays.copyOfRange(rcv, 5, rcv.length);
            }
        }

        return null;
    }

    /**
     * Alternative MAC path using command 0xA6 in the ordinary 0x12/0xDD frame, with no ack step.
     * On status 0 it always returns exactly 8 bytes from offset 1. The input checks and padding
     * match calcMac.
     */
    private byte[] calcMacLenLess240(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        byte[] sendData;
        byte[] outData;

        LogUtils.debug("calcMac mKeyIdx:{} macAlgMode:{}", mKeyIdx, macAlgMode);
        if (macAlgMode == null || data == null) {
            LogUtils.error("parameter is null");
            return null;
        }

        if (cipherModeEnum == ExtPinPadCipherModeEnum.CBC) {
            LogUtils.error("So far don't support CBC");
            return null;
        }
        int dataLen = (data.length + 8 - 1) / 8 * 8; // 计算8的倍数
        byte[] srcData = new byte[dataLen];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("calcMac srcData:{}", ByteUtils.byteArray2HexString(srcData));

        sendData = new byte[srcData.length + 32];
        outData = new byte[32];

        // 工作密钥index
        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.MACKEY, true);
        LogUtils.debug("MACKEY realIdx:{}", realIdx);
        if (realIdx < 0 || realIdx > 0xFF) {
            return null;
        }

        int sendIdx = 0;
        // In this frame the order is key slot, MAC mode, padding flag, length, and then the
        // operation type, which differs from the order calcMac uses.
        sendData[sendIdx++] = (byte) 0xA6;
        sendData[sendIdx++] = (byte) realIdx;
        switch (macAlgMode) {
            case CBC:
                sendData[sendIdx++] = 0x00;
                break;
            case X919:
                sendData[sendIdx++] = 0x01;
                break;
            default:
                LogUtils.error("{} don't support", macAlgMode);
                return null;
        }

        sendData[sendIdx++] = 0x00; // 填充方式，默认0

        byte[] dataLenByteArray = ByteUtils.short2ByteArrayHigh((short) dataLen);
        sendData[sendIdx++] = dataLenByteArray[0];
        sendData[sendIdx++] = dataLenByteArray[1];
        sendData[sendIdx++] = 0; // 密钥运算类型

        System.arraycopy(srcData, 0, sendData, sendIdx, srcData.length);
        sendIdx += srcData.length;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, sendIdx));
        if (ret != 0) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }

        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("计算MAC返回数据:{}", ByteUtils.byteArray2HexString(rcv));

            if (rcv[0] == 0) {
                byte[] mac = new byte[8];
                System.arraycopy(outData, 1, mac, 0, 8);
                return mac;
            }
        }

        return null;
    }

    /**
     * Starts online PIN entry and returns the framer's send result at once. The PIN block arrives
     * later through listener. Validation failures report -2 both to the listener and as the return
     * value, so callers must not treat the two as separate events.
     */
    @Override
    public int inputPin(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algModeEnum, PinAlgorithmModeEnum pinAlg, int minLen, int maxLen, String cardNumber, int timeout,
                        OnExtPinPadInputPinListener listener) {
        LogUtils.debug("inputPin-- mKeyIdx:{}", mKeyIdx);
        byte[] sendData;
        OnFrameListener frameListener;

        if (listener == null) {
            LogUtils.error("listener is null");
            return -2;
        }

        sendData = new byte[128];
        // Built before validation, and only handed to the framer once the request is sent. A
        // non-zero transport code passes through unchanged, a non-zero device status becomes
        // -7011, a status-only reply becomes -7003 (no PIN entered), and otherwise the bytes from
        // offset 2 are delivered with code 0. A null data with retCode 0 produces no callback.
        frameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                LogUtils.debug("onCommResult retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(data));

                if (retCode != 0) {
                    listener.onInputPinResult(retCode, null);
                } else if (data != null) {
                    if (data[0] != 0) {
                        LogUtils.debug("PinPad_ Other");
                        listener.onInputPinResult(-7011, null);
                    } else {
                        LogUtils.debug("PinPad_Input OK");
                        if (data.length == 1) {
                            LogUtils.debug("PinPad_No_Pin_Input");
                            listener.onInputPinResult(-7003, null);
                        } else {
                            listener.onInputPinResult(0, Arrays.copyOfRange(data, 2, data.length));
                        }
                    }
                }
            }
        };

        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            listener.onInputPinResult(-2, null);
            return -2;
        }

        // PIN length must satisfy 4 <= minLen <= maxLen <= 12, timeout must not be negative, and a
        // card number is required.
        if (minLen > maxLen || minLen < 4 || maxLen > 12 || timeout < 0 || TextUtils.isEmpty(cardNumber)) {
            LogUtils.error("param error");
            listener.onInputPinResult(-2, null);
            return -2;
        }

        // The PIN key is sub-slot 1 of the master slot. For example, master slot 0 uses slot 1 and
        // master slot 10 uses slot 41.
        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.PINKEY, true);
        LogUtils.debug("CMD_PIN_MODE TMK {}, TPK realIdx {}", mKeyIdx, realIdx);
        if (realIdx < 0 || realIdx > 0xFF) {
            listener.onInputPinResult(-2, null);
            return -2;
        }

        Arrays.fill(sendData, (byte) 0);
        int idx = 0;
        sendData[idx++] = (byte) 0xA5;
        // Algorithm code 0 is DES and 3 is SM4; every other value, including AES, sends 4.
        switch (algModeEnum) {
            case DES:
                sendData[idx++] = 0;
                break;
            case SM4:
                sendData[idx++] = 3;
                break;
            default:
                sendData[idx++] = 4;
                break;
        }
        // The PIN format is sent as the enum's ordinal, so reordering PinAlgorithmModeEnum changes
        // what the pad receives.
        sendData[idx++] = (byte) pinAlg.ordinal(); // PIN format
        sendData[idx++] = (byte) realIdx;
        sendData[idx++] = (byte) minLen;
        sendData[idx++] = (byte) maxLen;
        sendData[idx++] = (byte) timeout;
        sendData[idx++] = 1; // Enable all keys
        sendData[idx++] = 1; // 是否echo '*'号
        // The card number is sent as UTF-8 bytes behind a one-byte length.
        byte[] pan = cardNumber.getBytes(StandardCharsets.UTF_8);
        sendData[idx++] = (byte) pan.length;
        System.arraycopy(pan, 0, sendData, idx, pan.length);
        idx += pan.length;
        // This overload takes the timeout and the listener, so completion is reported through
        // frameListener instead of a reply read here.
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, idx),
                timeout, frameListener);
        LogUtils.debug("sendFrameData {}", ret);

        return ret;
    }

    /**
     * Sends a cancel frame (0x13/0x8C) with no payload and then cancels the framer's pending work
     * without waiting for any reply. inputOfflinePin calls this when its entry fails.
     */
    @Override
    public void backToMainScreen() {
        // 发送取消命令
        int ret = mPinPadFrame.sendFrameData((byte) 0x13, (byte) 0x8C, null);
        LogUtils.debug("CMD_CANCEL {}", ret);

        mPinPadFrame.cancel();
    }

    /**
     * Reads the pad's serial number with request 0x04. It returns an empty string if the send
     * fails or no ack comes within 200 ms, and null when no reply arrives. This method does not
     * clear or close the port.
     */
    @Override
    public String extPinPadGetSn() {
        byte[] sendData = new byte[16];
        byte[] outData = new byte[64];
        String sn = null;
        //--------------数据准备--------------//
        int idx = 0;
        sendData[idx++] = 0x04;
        //---------------发送---------------//
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("extPinPadChangeMode err {}", ret);
            return "";
        }

        ret = mPinPadFrame.receiveAckFrame(200);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            return "";
        }
        //---------------接收---------------//
        ret = mPinPadFrame.receiveFrameData(outData, 1000);
        LogUtils.debug("ret：{}", ret);

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("extPinPadChangeMode response data:{}", ByteUtils.byteArray2HexString(data));

            // The serial number is always the 11 bytes at offsets 2 to 12 of the receive buffer,
            // whatever the reply length, decoded with the platform default charset.
            sn = new String(Arrays.copyOfRange(outData, 2, 13));
        }

        return sn;
    }

    /**
     * Shows content on a 1-based display line, optionally lighting the backlight. It returns -2
     * for a line below 1 or null content, -1 on send, ack or status failure, 0 on success, and the
     * framer's code when no reply comes within 10000 ms.
     */
    @Override
    public int lcdShowText(int line, int startColumn, boolean isOpenLight, LcdDisplayModeEnum displayModeEnum, LcdAlignEnum alignEnum, byte[] content) {
        byte[] sendData = new byte[128];

        if (line < 1 || content == null) {
            return -2;
        }

        int sendIdx = 0;
        sendData[sendIdx++] = (byte) 0xA0; // cmd
        sendData[sendIdx++] = (byte) (line - 1); // 行
        sendData[sendIdx++] = (byte) startColumn; // 首字偏移点

        byte disp;
        // Display codes are 0x04 for left, 0x10 for right and 0x08 for anything else. Inverse mode
        // adds 1, so an inverse right-aligned line uses 0x11. A null display mode counts as
        // positive.
        if (displayModeEnum == null || displayModeEnum == LcdDisplayModeEnum.POSITIVE) {
            switch (alignEnum) {
                case LEFT:
                    disp = 0x04;
                    break;
                case RIGHT:
                    disp = 0x10;
                    break;
                default:
                    disp = 0x08;
                    break;
            }
        } else {
            switch (alignEnum) {
                case LEFT:
                    disp = 0x05;
                    break;
                case RIGHT:
                    disp = 0x11;
                    break;
                default:
                    disp = 0x09;
                    break;
            }
        }

        sendData[sendIdx++] = disp; // 显示模式
        if (isOpenLight) {
            sendData[sendIdx++] = 1;
        } else {
            sendData[sendIdx++] = 0;
        }

        System.arraycopy(content, 0, sendData, sendIdx, content.length);
        sendIdx += content.length;
        // A zero byte ends the text, so content should not itself contain zero bytes.
        sendData[sendIdx++] = 0; // 默认

        // 数据发送
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, sendIdx));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        // 接收ack
        ret = mPinPadFrame.receiveAckFrame(500);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        byte[] outData = new byte[16];

        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("接收数据：{}", ret);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("showText return data:{}", ByteUtils.byteArray2HexString(data));

            // For the 0x12/0xDB display commands the status is the second reply byte, not the
            // first as with key commands.
            if (data[1] == 0) {
                return 0;
            }

            return -1;
        } else {
            LogUtils.error("receive data error");
        }

        return ret;
    }

    /**
     * Uploads a named dot-matrix image in packets of up to 1024 image bytes through the extended
     * frame 0x15/0xDB/0xB5. Each packet is acknowledged by a reply whose second byte must be 0 or
     * 0xAA. It returns -2 for bad arguments, -1 on a send or status failure, the framer's code on
     * a missing reply, and 0 after the last packet.
     */
    @Override
    public int loadDotMatrixImage(int showMode, int x, int y, int width, int height, DotMatrixImgNameEnum imgNameEnum, byte[] imageData) {
        LogUtils.debug("loadDotMatrixImage showMode:{} imgNameEnum:{}", showMode, imgNameEnum);
        byte[] sendData;
        byte[] outData;
        int DATA_MAX_LEN = 1024;

        // 1324 bytes holds the 18-byte header, the packet number, a 20-byte name and a 1024-byte
        // data block.
        sendData = new byte[1324];
        outData = new byte[16];

        if (!(x < 0 || y < 0 || width < 0 || height < 0 || imgNameEnum == null || imageData == null)) {
            byte[] xByte = ByteUtils.intToBytes2(x);
            byte[] yByte = ByteUtils.intToBytes2(y);
            byte[] widthByte = ByteUtils.intToBytes2(width);
            byte[] heightByte = ByteUtils.intToBytes2(height);
            int idx = 0;

            // The header is showMode (1 only when showMode is 1, else 0), then x, y, width and
            // height as 4 bytes each. That puts the packet count at offset 17.
            sendData[idx++] = (byte) (showMode == 1 ? 1 : 0);
            System.arraycopy(xByte, 0, sendData, idx, 4); // dot x
            idx += 4;
            System.arraycopy(yByte, 0, sendData, idx, 4); // dot y
            idx += 4;
            System.arraycopy(widthByte, 0, sendData, idx, 4); // dot width
            idx += 4;
            System.arraycopy(heightByte, 0, sendData, idx, 4); // dot height
            idx += 4;

            int dataLen = imageData.length;
            // One packet per started 1024 image bytes, at least one. For example, 3000 image bytes
            // give 3 packets: 0 to 1023, 1024 to 2047 and 2048 to 2999.
            int packs = Math.max(1, (dataLen + DATA_MAX_LEN - 1) / DATA_MAX_LEN);
            sendData[idx++] = (byte) packs; // 总包数

            LogUtils.debug("总包数：{} offset:{}", packs, idx);
            // Packet numbers start at 1, and each frame resends the whole header with the running
            // packet number at offset 18.
            for (int i = 1; i <= packs; i++) {
                // 每包从包序号位置重新填充
                int currentIdx = idx;
                sendData[idx++] = (byte) i; // 包序号Package number

                byte[] nameByte = new byte[20];
                // Only the first packet carries the name, zero-padded to 20 bytes, ahead of up to
                // the first 1024 image bytes.
                if (i == 1) {
                    // 添加图片名字
                    byte[] imgName = imgNameEnum.getImgName().getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(imgName, 0, nameByte, 0, imgName.length);

                    // 第一包
                    if (dataLen > DATA_MAX_LEN) {
                        byte[] tmp = new byte[DATA_MAX_LEN + 20];
                        System.arraycopy(nameByte, 0, tmp, 0, nameByte.length);
                        System.arraycopy(imageData, 0, tmp, nameByte.length, DATA_MAX_LEN);

                        System.arraycopy(tmp, 0, sendData, idx, tmp.length);
                        idx += tmp.length;
                    } else {
                        byte[] tmp = new byte[dataLen + 20];
                        System.arraycopy(nameByte, 0, tmp, 0, nameByte.length);
                        System.arraycopy(imageData, 0, tmp, nameByte.length, dataLen);

                        System.arraycopy(tmp, 0, sendData, idx, tmp.length);
                        idx += tmp.length;
                    }
                } else {
                    // Later packets take image data from (i-1)*1024, because the first packet
                    // carried exactly 1024 bytes when the image was larger than that.
                    int startPosition = (i - 1) * DATA_MAX_LEN;

                    if (dataLen - startPosition > DATA_MAX_LEN) {
                        System.arraycopy(imageData, startPosition, sendData, idx, DATA_MAX_LEN);
                        idx += DATA_MAX_LEN;
                    } else {
                        int len = dataLen - startPosition;
                        System.arraycopy(imageData, startPosition, sendData, idx, len);
                        idx += len;
                    }
                }

                int ret = mPinPadFrame.sendExtendFrameData((byte) 0x15, (byte) 0xDB, (byte) 0xB5,
                        Arrays.copyOf(sendData, idx));
                if (ret != 0) {
                    LogUtils.debug("loadDotMatrixImage send err {}", ret);
                    return -1;
                }

                ret = mPinPadFrame.receiveFrameData(outData, 3000);
                LogUtils.debug("接收数据：{}", ret);

                if (ret > 0) {
                    byte[] data = new byte[ret];
                    System.arraycopy(outData, 0, data, 0, ret);
                    LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(data));

                    if (!(data[1] == 0 || data[1] == (byte) 0xAA)) {
                        return -1;
                    }
                } else {
                    LogUtils.error("receive data error");
                    return ret;
                }

                try {
                    // A 20 ms pause separates packets. An interrupt only logs and moves on.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    LogUtils.error("sleep 20ms", e);
                }

                // Rewinds to the packet-number offset so the next packet overwrites this packet's
                // body while keeping the header.
                idx = currentIdx;
            }

            mCommInterface.commClearBuffer();
            mCommInterface.commClose();
        } else {
            return -2;
        }

        return 0;
    }

    /**
     * Shows an image already stored on the pad, naming it by the same 20-byte zero-padded name
     * used when it was loaded. Unlike lcdShowText, this does not wait for an ack before the reply.
     */
    @Override
    public int showDotMatrixImage(int x, int y, int width, int height, DotMatrixImgNameEnum imgNameEnum) {
        byte[] sendData = new byte[256];
        byte[] outData = new byte[16];

        if (x < 0 || y < 0 || width < 0 || height < 0 || imgNameEnum == null) {
            return -2;
        }

        int idx = 0;
        sendData[idx++] = (byte) 0xB7;
        byte[] xByte = ByteUtils.intToBytes2(x);
        byte[] yByte = ByteUtils.intToBytes2(y);
        byte[] widthByte = ByteUtils.intToBytes2(width);
        byte[] heightByte = ByteUtils.intToBytes2(height);
        System.arraycopy(xByte, 0, sendData, idx, 4); // dot x
        idx += 4;
        System.arraycopy(yByte, 0, sendData, idx, 4); // dot y
        idx += 4;
        System.arraycopy(widthByte, 0, sendData, idx, 4); // dot width
        idx += 4;
        System.arraycopy(heightByte, 0, sendData, idx, 4); // dot height
        idx += 4;
        byte[] content = new byte[20];
        byte[] imgName = imgNameEnum.getImgName().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(imgName, 0, content, 0, imgName.length);
        System.arraycopy(content, 0, sendData, idx, content.length);
        idx += content.length;

        // 数据发送
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(data));

            if (data[1] == 0) {
                return 0;
            }

            return -1;
        } else {
            LogUtils.error("receive data error");
        }

        return ret;
    }

    /**
     * Shows an image by name using command 0xA1. The name is sent as a zero-terminated string
     * instead of a fixed 20-byte field. It waits up to 3000 ms for the ack and 10000 ms for the
     * reply, whose second byte is the status.
     */
    @Override
    public int lcdShowImage(int x, int y, int width, int height, String imageName) {
        byte[] sendData = new byte[256];
        byte[] outData = new byte[16];

        if (!(x < 0 || y < 0 || width < 0 || height < 0 || TextUtils.isEmpty(imageName))) {
            int idx = 0;

            sendData[idx++] = (byte) 0xA1;
            byte[] xByte = ByteUtils.intToBytes2(x);
            byte[] yByte = ByteUtils.intToBytes2(y);
            byte[] widthByte = ByteUtils.intToBytes2(width);
            byte[] heightByte = ByteUtils.intToBytes2(height);
            System.arraycopy(xByte, 0, sendData, idx, 4); // pic position x
            idx += 4;
            System.arraycopy(yByte, 0, sendData, idx, 4); // pic position y
            idx += 4;
            System.arraycopy(widthByte, 0, sendData, idx, 4); // pic position width
            idx += 4;
            System.arraycopy(heightByte, 0, sendData, idx, 4); // pic position height
            idx += 4;
            // The name uses the platform default charset here, while the dot-matrix methods use
            // UTF-8.
            byte[] content = imageName.getBytes();
            System.arraycopy(content, 0, sendData, idx, content.length);
            idx += content.length;
            sendData[idx++] = 0;

            // 数据发送
            int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, idx));
            if (ret != 0) {
                LogUtils.debug("pinPadDisp err {}", ret);
                return -1;
            }

            // 接收ack
            ret = mPinPadFrame.receiveAckFrame(3000);
            if (ret != 0) {
                LogUtils.debug("Ack err ");
                return -1;
            }

            ret = mPinPadFrame.receiveFrameData(outData, 10000);
            LogUtils.debug("接收数据：{}", ret);
            mCommInterface.commClearBuffer();
            mCommInterface.commClose();
            if (ret > 0) {
                byte[] data = new byte[ret];
                System.arraycopy(outData, 0, data, 0, ret);
                LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(data));
                if (data[1] == 0) {
                    return 0;
                }

                return -1;
            } else {
                LogUtils.error("receive data error");
            }

            return ret;
        }

        return -2;
    }

    /**
     * Clears the display with 0xB0 0xFF. Send, ack and reply failures are only logged, and the
     * method still tries the ack and the reply after a failed send.
     */
    @Override
    public void lcdClean() {
        byte[] sendData = new byte[128];
        byte[] outData = new byte[16];

        int sendIdx = 0;
        sendData[sendIdx++] = (byte) 0xB0;
        sendData[sendIdx++] = (byte) 0xFF;

        // 数据发送
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, sendIdx));
        if (ret != 0) {
            LogUtils.debug("lcdClean err {}", ret);
        }

        // 接收ack
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }

        ret = mPinPadFrame.receiveFrameData(outData, 1000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("lcdClean return data:{}", ByteUtils.byteArray2HexString(data));
        } else {
            LogUtils.error("lcdClean receive data error");
        }
    }

    /**
     * Switches the four LEDs on or off in one frame. Any non-empty reply counts as success without
     * checking a status. It returns -1 on a send failure and the framer's code on no reply. Being
     * synchronized only serializes it with this instance's other synchronized methods.
     */
    @Override
    public synchronized int setLedLight(boolean blue, boolean yellow, boolean green, boolean red) {
        LogUtils.debug("blue:{} yellow:{} green:{} red:{}", blue, yellow, green, red);
        byte[] sendData = new byte[128];
        byte[] outData;

        outData = new byte[16];
        int idx = 0;
        sendData[idx++] = 0x69;
        sendData[idx++] = (byte) (blue ? 1 : 0);
        sendData[idx++] = (byte) (yellow ? 1 : 0);
        sendData[idx++] = (byte) (green ? 1 : 0);
        sendData[idx++] = (byte) (red ? 1 : 0);

        // 数据发送
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("setLed err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveFrameData(outData, 500);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("setLed response data:{}", ByteUtils.byteArray2HexString(data));

            return 0;
        }

        return ret;
    }

    /**
     * Plays one of two tones, 0x21 for success and 0x22 otherwise, through the extended 0x15/0xDC
     * frame. Errors are only logged, and the port is cleared and closed even when the reply is
     * missing.
     */
    @Override
    public synchronized void beep(boolean isSuccessBeep) {
        byte[] sendData = new byte[128];
        byte[] outData = new byte[16];

        int sendIdx = 0;
        // Fixed header for the beep function of the extended frame; the tone code follows.
        sendData[sendIdx++] = 0x01;
        sendData[sendIdx++] = 0x10;
        sendData[sendIdx++] = 0x10;
        sendData[sendIdx++] = 0x12;
        sendData[sendIdx++] = 0x01;
        sendData[sendIdx++] = 0x01;
        if (isSuccessBeep) {
            sendData[sendIdx++] = 0x21;
        } else {
            sendData[sendIdx++] = 0x22;
        }

        // 数据发送
        int ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, sendIdx));
        if (ret != 0) {
            LogUtils.debug("beep send err {}", ret);
        }

        // 接收ack
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }

        ret = mPinPadFrame.receiveFrameData(outData, 500);
        LogUtils.debug("ret：{}", ret);

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("beep response data:{}", ByteUtils.byteArray2HexString(data));
        }

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
    }

    /**
     * Same request as beep(boolean) but with the caller's sound code, truncated to one byte. This
     * overload is not synchronized.
     */
    @Override
    public void beep(int soundID) {
        byte[] sendData = new byte[128];
        byte[] outData = new byte[16];

        int sendIdx = 0;
        sendData[sendIdx++] = 0x01;
        sendData[sendIdx++] = 0x10;
        sendData[sendIdx++] = 0x10;
        sendData[sendIdx++] = 0x12;
        sendData[sendIdx++] = 0x01;
        sendData[sendIdx++] = 0x01;
        sendData[sendIdx++] = (byte) soundID;

        // 数据发送
        int ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, sendIdx));
        if (ret != 0) {
            LogUtils.debug("beep1 send err {}", ret);
        }

        // 接收ack
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }

        ret = mPinPadFrame.receiveFrameData(outData, 500);
        LogUtils.debug("ret：{}", ret);

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("beep1 response data:{}", ByteUtils.byteArray2HexString(data));
        }

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
    }

    /**
     * Sets beeper volume 0 to 7 through the extended frame. It returns -2 outside that range, 0
     * when the last reply byte is 0, -1 for any other last byte, and -3 when no reply arrives,
     * whatever the framer's own code was.
     */
    @Override
    public int setBeepVolume(int volume) {
        LogUtils.debug("setBeepVolume:{}", volume);
        byte[] sendData = new byte[128];
        byte[] outData;
        int ret;

        if (volume < 0 || volume > 7) {
            return -2;
        }

        int idx = 0;
        sendData[idx++] = 0x01;
        sendData[idx++] = 0x10;
        sendData[idx++] = 0x10;
        sendData[idx++] = 0x13;
        sendData[idx++] = (byte) volume;

        // 数据发送
        ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("setBeepVolume err {}", ret);
        }

        // 接收ack
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }

        outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 500);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("setBeepVolume response data:{}", ByteUtils.byteArray2HexString(data));

            if (data[ret - 1] == 0) {
                return 0;
            }

            return -1;
        } else {
            return -3;
        }
    }

    /**
     * Requests device information and builds an entity from the TLV items in the reply. It returns
     * null when no reply arrives or the reply is 4 bytes or shorter.
     */
    @Override
    public ExtPinPadInfoEntity getExtPinPadInfo() {
        byte[] sendData = new byte[128];
        byte[] outData = new byte[128];
        int ret;

        int idx = 0;
        sendData[idx++] = 0x01;
        sendData[idx++] = 0x10;
        sendData[idx++] = 0x10;
        sendData[idx++] = 0x18;
        sendData[idx++] = 0x00;

        // 数据发送
        ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
        }

        // 接收ack
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }

        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("DeviceInfo response data:{}", ByteUtils.byteArray2HexString(data));

            if (data.length > 4) {
                // The first 4 reply bytes are skipped and the rest is parsed as one-byte tag,
                // one-byte length, value.
                Map<Byte, String> tlvMap = parseTlvData(Arrays.copyOfRange(data, 4, data.length));
                for (byte key : tlvMap.keySet()) {
                    String value = tlvMap.get(key);
                    LogUtils.debug("key:{} value:{}", ByteUtils.byteArray2HexString(new byte[]{key}), value);
                }

                ExtPinPadInfoEntity entity = new ExtPinPadInfoEntity();
                // Tags 0x00, 0x01, 0x03 and 0x06 fill the boot, core, app and hardware versions. A
                // tag the reply lacks leaves that field null.
                entity.setBootVersion(tlvMap.get((byte) 0x00));
                entity.setCoreVersion(tlvMap.get((byte) 0x01));
                entity.setAppVersion(tlvMap.get((byte) 0x03));
                entity.setHardwareVersion(tlvMap.get((byte) 0x06));

                return entity;
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Runs amount entry on the pad and blocks for up to timeout seconds. It returns the whole
     * reply as an upper- or lower-case hex string as ByteUtils produces it, or an empty string on
     * bad arguments, send failure or timeout.
     */
    @Override
    public String inputAmount(int line, int decimalDigit, LcdDisplayModeEnum displayModeEnum,
                              LcdAlignEnum alignEnum, int timeout) {
        byte[] sendData = new byte[128];
        byte[] outData;

        if (line < 1 || decimalDigit < 0) {
            LogUtils.error("Parameter invalid");
            return "";
        }

        outData = new byte[16];
        int sendIdx = 0;
        sendData[sendIdx++] = (byte) 0xB2; // cmd
        sendData[sendIdx++] = (byte) (line - 1); // 行
        sendData[sendIdx++] = (byte) decimalDigit;

        // Both bounds are 6-byte values taken from 12-digit hex strings and sent in the order
        // minimum, maximum.
        byte[] minData = ByteUtils.hexString2ByteArray("000000000000");
        byte[] maxData = ByteUtils.hexString2ByteArray("999999999999");
        System.arraycopy(minData, 0, sendData, sendIdx, minData.length);
        sendIdx += minData.length;
        System.arraycopy(maxData, 0, sendData, sendIdx, maxData.length);
        sendIdx += maxData.length;

        byte disp;
        if (displayModeEnum == null || displayModeEnum == LcdDisplayModeEnum.POSITIVE) {
            switch (alignEnum) {
                case LEFT:
                    disp = 0x04;
                    break;
                case RIGHT:
                    disp = 0x10;
                    break;
                default:
                    disp = 0x08;
                    break;
            }
        } else {
            switch (alignEnum) {
                case LEFT:
                    disp = 0x05;
                    break;
                case RIGHT:
                    disp = 0x11;
                    break;
                default:
                    disp = 0x09;
                    break;
            }
        }

        sendData[sendIdx++] = disp; // 显示模式

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, sendIdx));
        if (ret != 0) {
            LogUtils.debug("inputAmount err {}", ret);
            return "";
        }

        // timeout is in seconds and is not range-checked in this overload, so a negative value
        // goes to the framer as a negative millisecond count.
        ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("amount:{}", ByteUtils.byteArray2HexString(data));
            return ByteUtils.byteArray2HexString(data);
        } else {
            LogUtils.error("receive data error");
            return "";
        }
    }

    /**
     * Asynchronous amount entry. Checks run on an executor thread, and every outcome goes to
     * listener: -2 for bad arguments, -4002 if the send fails, -3 when the framer reports -3, -1
     * for other receive failures, and 0 with the hex-encoded reply.
     */
    @Override
    public void inputAmount(final int line, final int decimalDigit, final LcdAlignEnum alignEnum,
                            final int timeout, final OnExtPinPadInputAmountListener listener) {
        LogUtils.debug("inputAmount line:{} decimalDigit:{} timeout:{}", line, decimalDigit, timeout);

        if (listener == null) {
            LogUtils.error("OnExtPinPadInputAmountListener is null");
            return;
        }

        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] sendData = new byte[128];
                byte[] outData;

                if (line < 1 || decimalDigit < 0 || timeout < 0) {
                    LogUtils.error("Parameter invalid");
                    listener.onInputAmountResult(-2, "");
                    return;
                }

                outData = new byte[16];
                int sendIdx = 0;
                sendData[sendIdx++] = (byte) 0xB2; // cmd
                sendData[sendIdx++] = (byte) (line - 1); // 行
                sendData[sendIdx++] = (byte) decimalDigit;

                byte[] minData = ByteUtils.hexString2ByteArray("000000000000");
                byte[] maxData = ByteUtils.hexString2ByteArray("999999999999");
                System.arraycopy(minData, 0, sendData, sendIdx, minData.length);
                sendIdx += minData.length;
                System.arraycopy(maxData, 0, sendData, sendIdx, maxData.length);
                sendIdx += maxData.length;

                byte disp;
                // This overload has no display-mode argument, so it always sends the positive
                // codes 0x04, 0x10 or 0x08.
                switch (alignEnum) {
                    case LEFT:
                        disp = 0x04;
                        break;
                    case RIGHT:
                        disp = 0x10;
                        break;
                    default:
                        disp = 0x08;
                        break;
                }

                sendData[sendIdx++] = disp; // 显示模式

                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, sendIdx));
                if (ret != 0) {
                    LogUtils.error("inputAmount sendData error:{}", ret);
                    listener.onInputAmountResult(-4002, "");
                    return;
                }

                ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();

                if (ret > 0) {
                    byte[] data = new byte[ret];
                    System.arraycopy(outData, 0, data, 0, ret);
                    LogUtils.debug("amount:{}", ByteUtils.byteArray2HexString(data));
                    listener.onInputAmountResult(0, ByteUtils.byteArray2HexString(data));
                } else {
                    LogUtils.error("receive data error:{}", ret);
                    listener.onInputAmountResult(ret == -3 ? -3 : -1, "");
                }
            }
        });
    }

    /**
     * Starts text entry on an executor thread and returns 0 at once. The trimmed text, or an error
     * code with an empty string, reaches listener later, using the same codes as the asynchronous
     * inputAmount.
     */
    @Override
    public int inputText(final int line, final LcdDisplayModeEnum displayModeEnum, final LcdAlignEnum alignEnum,
                         final int timeout, final OnExtPinPadInputTextListener listener) {
        LogUtils.debug("inputText line:{} alignEnum:{} timeout:{}", line, alignEnum, timeout);

        if (listener == null) {
            LogUtils.error("OnExtPinPadInputTextListener is null");
            return -2;
        }

        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] sendData = new byte[128];
                byte[] outData;

                if (line < 1 || timeout < 0) {
                    LogUtils.error("Parameter invalid");
                    listener.onInputTextResult(-2, "");
                    return;
                }

                outData = new byte[128];

                int sendIdx = 0;
                sendData[sendIdx++] = (byte) 0xB8; // cmd
                sendData[sendIdx++] = (byte) (line - 1); // 行

                byte disp;
                // Only INVERSE selects the inverse codes; null or any other mode uses the positive
                // ones.
                if (displayModeEnum == LcdDisplayModeEnum.INVERSE) {
                    switch (alignEnum) {
                        case LEFT:
                            disp = 0x05;
                            break;
                        case RIGHT:
                            disp = 0x11;
                            break;
                        default:
                            disp = 0x09;
                            break;
                    }
                } else {
                    switch (alignEnum) {
                        case LEFT:
                            disp = 0x04;
                            break;
                        case RIGHT:
                            disp = 0x10;
                            break;
                        default:
                            disp = 0x08;
                            break;
                    }
                }

                sendData[sendIdx++] = disp;

                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, sendIdx));
                if (ret != 0) {
                    LogUtils.error("inputText sendData error:{}", ret);
                    listener.onInputTextResult(-4002, "");
                    return;
                }

                ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
                LogUtils.debug("inputText receiveFrameData ret:{}", ret);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();

                if (ret > 0) {
                    // The first reply byte is dropped. The rest is decoded with the platform
                    // default charset and trimmed, so padding spaces and control characters at
                    // either end disappear.
                    byte[] data = new byte[ret - 1];
                    System.arraycopy(outData, 1, data, 0, ret - 1);
                    LogUtils.debug("text:{}", new String(data).trim());
                    listener.onInputTextResult(0, new String(data).trim());
                } else {
                    LogUtils.error("receive data error:{}", ret);
                    listener.onInputTextResult(ret == -3 ? -3 : -1, "");
                }
            }
        });

        return 0;
    }

    /**
     * Sends the set of key codes the pad should accept and waits up to timeout seconds. It returns
     * the first reply byte, sign-extended to int, or the framer's non-positive code, or -1 if the
     * send fails.
     */
    @Override
    public int extPinPadKeyEcho(byte[] keyCodes, int timeout) {
        byte[] sendData = new byte[128];
        byte[] outData;

        outData = new byte[16];

        int idx = 0;
        sendData[idx++] = (byte) 0xB3;
        sendData[idx++] = (byte) keyCodes.length;
        System.arraycopy(keyCodes, 0, sendData, idx, keyCodes.length);
        idx += keyCodes.length;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("pinPadKeyCallBack err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
        LogUtils.debug("receive data ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("key echo receive data:{}", ByteUtils.byteArray2HexString(data));
            return outData[0];
        } else {
            return ret;
        }
    }

    /**
     * Asynchronous key echo. Null or empty keyCodes and a negative timeout report -2. A send
     * failure reports -4002, a timeout code of -3 passes through, other receive failures report
     * -1, and success reports 0 with the first reply byte. Every failure reports the key as -1.
     */
    @Override
    public void extPinPadKeyEcho(final byte[] keyCodes, final int timeout, final OnExtPinPadKeyEchoListener listener) {
        LogUtils.debug("extPinPadKeyEcho keyCodes:{} timeout:{}", ByteUtils.byteArray2HexString(keyCodes), timeout);

        if (listener == null) {
            LogUtils.error("OnExtPinPadKeyEchoListener is null");
            return;
        }

        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] sendData = new byte[128];
                byte[] outData;

                if (keyCodes == null || keyCodes.length == 0 || timeout < 0) {
                    listener.onKeyEchoResult(-2, (byte) -1);
                    return;
                }

                outData = new byte[16];

                int idx = 0;
                sendData[idx++] = (byte) 0xB3;
                sendData[idx++] = (byte) keyCodes.length;
                System.arraycopy(keyCodes, 0, sendData, idx, keyCodes.length);
                idx += keyCodes.length;

                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, idx));
                if (ret != 0) {
                    LogUtils.debug("pinPadKeyCallBack err {}", ret);
                    listener.onKeyEchoResult(-4002, (byte) -1);
                    return;
                }

                ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
                LogUtils.debug("receive data ret:{}", ret);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();

                if (ret > 0) {
                    byte[] data = new byte[ret];
                    System.arraycopy(outData, 0, data, 0, ret);
                    LogUtils.debug("key echo receive data:{}", ByteUtils.byteArray2HexString(data));
                    listener.onKeyEchoResult(0, data[0]);
                } else {
                    listener.onKeyEchoResult(ret == -3 ? -3 : -1, (byte) -1);
                }
            }
        });
    }

    /**
     * Switches the pad between modes with 0xB1. It waits for an ack within 500 ms, then a reply
     * within 3000 ms whose second byte is the status. Send or ack failures give -1 and leave the
     * port as it was.
     */
    @Override
    public int extPinPadChangeMode(boolean isPeripheralMode) {
        byte[] sendData = new byte[128];
        byte[] outData;

        outData = new byte[16];

        //--------------Set to slave mode--------------//
        int idx = 0;
        sendData[idx++] = (byte) 0xB1;
        sendData[idx++] = (byte) (isPeripheralMode ? 0x03 : 0x00);/*Slave mode: 0x03 ,main mode: 0x00*/
        //---------------Send---------------//
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("extPinPadChangeMode err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }
        //---------------Receive---------------//
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("extPinPadChangeMode response data:{}", ByteUtils.byteArray2HexString(data));

            if (data[1] == 0) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return ret;
        }
    }

    /**
     * Runs offline PIN entry in two frames. It first sends 8 random bytes, then starts entry with
     * maxLen. The encrypted PIN is stored into EmvCore and EmvL2 together with those random bytes
     * before listener is told. minLen is only logged and never sent.
     */
    @Override
    public int inputOfflinePin(int minLen, int maxLen, int timeout, OnPinPadInputListener listener) {
        LogUtils.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}", minLen, maxLen);
        byte[] sendData;
        byte[] rand;
        OnFrameListener frameListener;

        if (maxLen > 12 || timeout < 0 || listener == null) {
            LogUtils.error("param error");
            return -2;
        }

        // rand is captured by the callback below, so the same bytes sent to the pad are later
        // paired with its cipher output.
        rand = new byte[8];
        SecureRandom random = new SecureRandom();
        for (int j = 0; j < rand.length; j++) {
            rand[j] = (byte) random.nextInt(255);
        }

        // A non-zero transport code first sends the cancel frame, then passes the code to
        // listener. A null data with code 0 reports -3.
        frameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                LogUtils.debug("onCommResult retCode:{}", retCode);
                if (retCode != 0) {
                    backToMainScreen();
                    listener.onInputResult(retCode, null);
                } else if (data != null) {
                    // Status 0 means no PIN was entered (-7003) and 1 means success. Any other
                    // status reports 0 with null data, so a caller must check the data as well as
                    // the code.
                    switch (data[0]) {
                        case 0:
                            LogUtils.debug("PinPad_No_Pin_Input");
                            listener.onInputResult(-7003, null);
                            break;
                        case 1:
                            LogUtils.debug("PinPad_Input OK");
                            // A reply longer than 16 bytes gives a 16-byte cipher from offsets 1
                            // to 16; a shorter one gives 8 bytes from offsets 1 to 8.
                            if (data.length > 16) {
                                EmvCore.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 17));
                                EmvL2.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 17));

                                listener.onInputResult(0, Arrays.copyOfRange(data, 1, 17));
                            } else {
                                EmvCore.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 9));
                                EmvL2.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 9));

                                listener.onInputResult(0, Arrays.copyOfRange(data, 1, 9));
                            }

                            break;
                        default:
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputResult(0, null);
                            break;
                    }
                } else {
                    listener.onInputResult(-3, null);
                }
            }
        };

        // 设置随机数
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0x8B, rand, null, 1);
        LogUtils.debug("send data ret:{}", ret);
        // Entry is not started unless the random bytes were accepted; the framer's code is
        // returned instead.
        if (ret != 0) {
            return ret;
        }

        sendData = new byte[2];

        // The entry request is maxLen followed by a fixed 0x55 byte, and completion is reported
        // through frameListener.
        sendData[0] = (byte) maxLen;
        sendData[1] = 0X55;
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xE9, sendData, timeout, frameListener);
        LogUtils.debug("inputOfflinePin ret:{}", ret);

        return ret;
    }

    /**
     * Injects a DUKPT initial key or other key type with its KSN. It returns -2 for a null enum,
     * -1 on a send failure or non-zero status, 0 on success, and the framer's code when no reply
     * comes within 10000 ms.
     */
    @Override
    public int dukptInjectKey(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum generateKeyType,
                              DukptKeyTypeEnum dukptKeyType, byte[] keyData, byte[] ksnData) {
        LogUtils.debug("dukptInjectKey keyIndex:{} algType:{} keyType:{} dukptType:{}", keyIndex, algType, generateKeyType, dukptKeyType);
        byte[] sendData;

        sendData = new byte[128];
        if (algType == null || generateKeyType == null || dukptKeyType == null) {
            return -2;
        }

        int idx = 0;
        sendData[idx++] = (byte) 0xA7;
        sendData[idx++] = 0x00;

        // The algorithm is sent as its enum ordinal, and the generate-key type as its getValue.
        sendData[idx++] = (byte) algType.ordinal();
        sendData[idx++] = (byte) generateKeyType.getValue();
        sendData[idx++] = (byte) (dukptKeyType == DukptKeyTypeEnum.IPEK ? 0x01 : 0x02);
        // DUKPT indexes are split into groups of ten. For example, keyIndex 4 sends group 0 and
        // index 4, while keyIndex 13 sends group 1 and index 3. The same split is used by every
        // DUKPT method here.
        if (keyIndex < 10) {
            sendData[idx++] = 0x00;
            sendData[idx++] = (byte) keyIndex;
        } else {
            sendData[idx++] = 0x01;
            sendData[idx++] = (byte) (keyIndex - 10);
        }

        // Key and KSN are each sent behind a one-byte length; both arrays must be non-null.
        sendData[idx++] = (byte) keyData.length;
        System.arraycopy(keyData, 0, sendData, idx, keyData.length);
        idx += keyData.length;
        sendData[idx++] = (byte) ksnData.length;
        System.arraycopy(ksnData, 0, sendData, idx, ksnData.length);
        idx += ksnData.length;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("dukptInjectKey err: {}", ret);
            return -1;
        }

        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("注入DUKPT返回:{}", ByteUtils.byteArray2HexString(rcv));

            if (rcv[0] == 0) {
                return 0;
            } else {
                return -1;
            }
        }

        return ret;
    }

    /**
     * Reads the current KSN for a DUKPT key. On status 0 the reply's second byte gives the KSN
     * length and the KSN follows from offset 2. Any failure returns null.
     */
    @Override
    public byte[] dukptGetKsn(int keyIndex, DukptAlgorithmModeEnum algType) {
        byte[] sendData;

        LogUtils.debug("dukptGetKsn keyIndex:{} algType:{} ", keyIndex, algType);
        sendData = new byte[128];
        if (algType == null || keyIndex < 0) {
            LogUtils.error("Parameters invalid");
            return null;
        }

        int idx = 0;
        sendData[idx++] = (byte) 0xA8;
        sendData[idx++] = 0x00;

        sendData[idx++] = (byte) algType.ordinal();
        if (keyIndex < 10) {
            sendData[idx++] = 0x00;
            sendData[idx++] = (byte) keyIndex;
        } else {
            sendData[idx++] = 0x01;
            sendData[idx++] = (byte) (keyIndex - 10);
        }

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }

        byte[] outData = new byte[32];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("dukptGetKsn返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0) {
                byte[] ksn = new byte[rcv[1]];
                System.arraycopy(outData, 2, ksn, 0, rcv[1]);
                return ksn;
            }
        }

        return null;
    }

    @Override
    public int dukptIncreaseKsn(int keyIndex, DukptAlgorithmModeEnum algType) {
        LogUtils.debug("dukptIncreaseKsn keyIndex:{} algType:{}", keyIndex, algType);
        byte[] sendData;

        sendData = new byte[128];
        // The 0 to 19 range covers both groups of ten produced by the index split below.
        if (algType == null || keyIndex < 0 || keyIndex > 19) {
            return -2;
        }

        int idx = 0;
        sendData[idx++] = (byte) 0xA9;
        sendData[idx++] = 0x00;

        sendData[idx++] = (byte) algType.ordinal();
        if (keyIndex < 10) {
            sendData[idx++] = 0x00;
            sendData[idx++] = (byte) keyIndex;
        } else {
            sendData[idx++] = 0x01;
            sendData[idx++] = (byte) (keyIndex - 10);
        }

        // Trailing 0x01 ends the increase request.
        sendData[idx++] = 0x01;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("dukptIncreaseKsn err {}", ret);
            return -1;
        }

        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("dukptIncreaseKsn结果:{}", ByteUtils.byteArray2HexString(rcv));

            if (rcv[0] == 0) {
                return 0;
            } else {
                return -1;
            }
        }
        return ret;
    }

    /**
     * Starts DUKPT PIN entry on an executor thread and returns 0, or -2 at once for bad arguments.
     * The result reaches listener later: 0 with the PIN block, -7003 for a status-only reply, -1
     * for send, ack or status failure, -3 for a framer -3, and -6 for other receive failures.
     */
    @Override
    public int dukptInputPin(final int keyIndex, final DukptAlgorithmModeEnum algType, final DukptAESGenerateKeyTypeEnum keyType,
                             final PinAlgorithmModeEnum pinFormat, final String cardNumber, final int minLen, final int maxLen,
                             final int timeout, final OnExtPinPadInputPinListener listener) {
        LogUtils.debug("dukptInputPin keyIndex:{} algType:{} keyType:{} pinFormat:{}",
                keyIndex, algType, keyType, pinFormat);

        if (algType == null || keyType == null || pinFormat == null || TextUtils.isEmpty(cardNumber) || minLen > maxLen) {
            return -2;
        }

        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] sendData = new byte[128];
                byte[] outData;

                int idx = 0;
                sendData[idx++] = (byte) 0xAA;
                sendData[idx++] = 0x00;

                sendData[idx++] = (byte) algType.ordinal();
                sendData[idx++] = (byte) keyType.getValue();
                sendData[idx++] = (byte) pinFormat.ordinal(); // PIN format
                sendData[idx++] = 0x01;
                if (keyIndex < 10) {
                    sendData[idx++] = 0x00;
                    sendData[idx++] = (byte) keyIndex;
                } else {
                    sendData[idx++] = 0x01;
                    sendData[idx++] = (byte) (keyIndex - 10);
                }

                sendData[idx++] = 0x00;

                // The card length is the string's character count, while the copied bytes use the
                // platform default charset; the two match for ASCII digits.
                int cardLen = cardNumber.length();
                sendData[idx++] = (byte) cardLen;
                System.arraycopy(cardNumber.getBytes(), 0, sendData, idx, cardLen);
                idx += cardLen;

                sendData[idx++] = (byte) minLen;
                sendData[idx++] = (byte) maxLen;
                sendData[idx++] = (byte) timeout;

                // Stale bytes are cleared before sending so the ack and reply read later belong to
                // this request.
                mCommInterface.commClearBuffer();
                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, idx));
                if (ret != 0) {
                    LogUtils.debug("dukptInputPin err: {}", ret);
                    listener.onInputPinResult(-1, null);
                    return;
                }

                ret = mPinPadFrame.receiveAckFrame(3000);
                if (ret != 0) {
                    listener.onInputPinResult(-1, null);
                    return;
                }

                outData = new byte[32];
                ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
                LogUtils.debug("receiveFrameData ret:{}", ret);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
                if (ret > 0) {
                    byte[] rcv = Arrays.copyOf(outData, ret);
                    LogUtils.debug("dukptInputPin 返回数据:{}", ByteUtils.byteArray2HexString(rcv));

                    if (rcv[0] == 0) {
                        if (rcv.length == 1) {
                            listener.onInputPinResult(-7003, null);
                        } else {
                            // On success the second reply byte is the PIN block length and the
                            // block follows from offset 2.
                            byte[] pinBlock = new byte[rcv[1]];
                            System.arraycopy(rcv, 2, pinBlock, 0, rcv[1]);

                            listener.onInputPinResult(0, pinBlock);
                        }
                    } else {
                        listener.onInputPinResult(-1, null);
                    }
                } else if (ret == -3) {
                    listener.onInputPinResult(-3, null);
                } else {
                    listener.onInputPinResult(-6, null);
                }
            }
        });

        return 0;
    }

    /**
     * Integer-coded DUKPT PIN entry using command 0xAD. It adds an on-screen prompt made of an
     * alignment, a 1-based line and content bytes after the same fields as the enum overload. The
     * algorithm must be 0 to 2 and the key type 0 to 4. Results use the same codes.
     */
    @Override
    public int dukptInputPin(final int keyIndex, final int algType, final int keyType, final int pinFormat,
                             final String cardNumber, final int minLen, final int maxLen, final int timeout,
                             final LcdAlignEnum lcdAlignEnum, final int line, final byte[] content,
                             final OnExtPinPadInputPinListener listener) {
        LogUtils.debug("dukptInputPin keyIndex:{} algType:{} keyType:{} pinFormat:{}",
                keyIndex, algType, keyType, pinFormat);

        if (algType < 0 || algType > 2 || keyType < 0 || keyType > 4 || pinFormat < 0 || TextUtils.isEmpty(cardNumber) || minLen > maxLen || content == null) {
            return -2;
        }

        LogUtils.debug("dukptInputPin LcdAlignEnum:{} line:{} content:{}", lcdAlignEnum, line, new String(content));
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] sendData = new byte[256];
                byte[] outData;

                int idx = 0;
                sendData[idx++] = (byte) 0xAD;
                sendData[idx++] = 0x00;

                sendData[idx++] = (byte) algType;
                sendData[idx++] = (byte) keyType;
                sendData[idx++] = (byte) pinFormat; // PIN format
                sendData[idx++] = 0x01;
                if (keyIndex < 10) {
                    sendData[idx++] = 0x00;
                    sendData[idx++] = (byte) keyIndex;
                } else {
                    sendData[idx++] = 0x01;
                    sendData[idx++] = (byte) (keyIndex - 10);
                }

                sendData[idx++] = 0x00;

                int cardLen = cardNumber.length();
                sendData[idx++] = (byte) cardLen;
                System.arraycopy(cardNumber.getBytes(), 0, sendData, idx, cardLen);
                idx += cardLen;

                sendData[idx++] = (byte) minLen;
                sendData[idx++] = (byte) maxLen;
                sendData[idx++] = (byte) timeout;

                byte align;
                // LEFT sends 0 and CENTER sends 1; RIGHT and every other alignment send 2. These
                // codes differ from the display codes used by lcdShowText.
                switch (lcdAlignEnum) {
                    case LEFT:
                        align = 0x00;
                        break;
                    case CENTER:
                        align = 0x01;
                        break;
                    default:
                        align = 0x02;
                        break;
                }

                sendData[idx++] = align;
                sendData[idx++] = (byte) (line - 1);
                sendData[idx++] = (byte) content.length;
                System.arraycopy(content, 0, sendData, idx, content.length);
                idx += content.length;

                mCommInterface.commClearBuffer();
                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, idx));
                if (ret != 0) {
                    LogUtils.debug("dukptInputPin err: {}", ret);
                    listener.onInputPinResult(-1, null);
                    return;
                }

                ret = mPinPadFrame.receiveAckFrame(3000);
                if (ret != 0) {
                    listener.onInputPinResult(-1, null);
                    return;
                }

                outData = new byte[32];
                ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
                LogUtils.debug("receiveFrameData ret:{}", ret);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
                if (ret > 0) {
                    byte[] rcv = Arrays.copyOf(outData, ret);
                    LogUtils.debug("InputPin return data:{}", ByteUtils.byteArray2HexString(rcv));

                    if (rcv[0] == 0) {
                        if (rcv.length == 1) {
                            listener.onInputPinResult(-7003, null);
                        } else {
                            byte[] pinBlock = new byte[rcv[1]];
                            System.arraycopy(rcv, 2, pinBlock, 0, rcv[1]);

                            listener.onInputPinResult(0, pinBlock);
                        }
                    } else {
                        listener.onInputPinResult(-1, null);
                    }
                } else if (ret == -3) {
                    listener.onInputPinResult(-3, null);
                } else {
                    listener.onInputPinResult(-6, null);
                }
            }
        });

        return 0;
    }

    /**
     * Computes a DUKPT MAC through the extended 0x15/0xDC frame, with the data padded to 8 bytes
     * for DES and 16 otherwise. MAC9606 is rejected. After an ack within 1000 ms and a reply
     * within 5000 ms, it returns the reply from offset 6 when the reply exceeds 8 bytes, otherwise
     * null.
     */
    @Override
    public byte[] dukptCalcMac(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyType,
                               MacAlgorithmModeEnum macMode, byte[] data) {
        byte[] sendData;

        LogUtils.debug("dukptCalcMac keyIndex:{} algType:{} keyType:{} macMode:{} ", keyIndex, algType, keyType, macMode);
        if (algType == null || keyType == null || macMode == null || macMode == MacAlgorithmModeEnum.MAC9606 || data == null) {
            LogUtils.error("parameters invalid");
            return null;
        }
        sendData = new byte[data.length + 64];

        int idx = 0;
        sendData[idx++] = 0x01;
        sendData[idx++] = 0x11;

        sendData[idx++] = 0x10;
        sendData[idx++] = 0x31;
        sendData[idx++] = 0x00;
        byte[] fixData;
        if (algType == DukptAlgorithmModeEnum.DES) {
            sendData[idx++] = 0x00;
            fixData = new byte[(data.length + 7) / 8 * 8];
        } else {
            sendData[idx++] = 0x01;
            fixData = new byte[(data.length + 15) / 16 * 16];
        }

        System.arraycopy(data, 0, fixData, 0, data.length);

        sendData[idx++] = (byte) keyType.getValue();
        if (keyIndex < 10) {
            sendData[idx++] = 0x00;
            sendData[idx++] = (byte) keyIndex;
        } else {
            sendData[idx++] = 0x01;
            sendData[idx++] = (byte) (keyIndex - 10);
        }

        // MAC mode codes are 4 for CBC and 3 for ECB, and 5 for every other accepted mode.
        int macAlg;
        switch (macMode) {
            case CBC:
                macAlg = 0x04;
                break;
            case ECB:
                macAlg = 0x03;
                break;
            default:
                macAlg = 0x05;
                break;
        }

        sendData[idx++] = (byte) macAlg;
        // The extra byte after the MAC mode is 0x03 for AES and 0x00 for DES.
        if (algType == DukptAlgorithmModeEnum.AES) {
            sendData[idx++] = 0x03;
        } else {
            sendData[idx++] = 0x00;
        }

        byte[] dataLenByteArray = ByteUtils.short2ByteArrayHigh((short) fixData.length);
        sendData[idx++] = dataLenByteArray[0]; // data length
        sendData[idx++] = dataLenByteArray[1];

        System.arraycopy(fixData, 0, sendData, idx, fixData.length);
        idx += fixData.length;

        mCommInterface.commClearBuffer();
        int ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("dukptCalcMac send error: {}", ret);
            return null;
        }

        ret = mPinPadFrame.receiveAckFrame(1000);
        if (ret != 0) {
            LogUtils.error("receive ack error:{}", ret);
            return null;
        }

        byte[] outData = new byte[64];
        ret = mPinPadFrame.receiveFrameData(outData, 5000);
        LogUtils.debug("dukptCalcMac receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("dukptCalcMac return data:{}", ByteUtils.byteArray2HexString(rcv));

            if (rcv.length > 8) {
                return Arrays.copyOfRange(rcv, 6, rcv.length);
            }
        }
        return null;
    }

    /**
     * Encrypts data with a DUKPT key using command 0xAC. Data is padded to 8 bytes for DES and 16
     * otherwise. On status 0 it returns as many bytes as the 2-byte length in the reply states,
     * starting at offset 3; failures return null.
     */
    @Override
    public byte[] dukptEncrypt(int keyIndex, DukptAlgorithmModeEnum algType, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        byte[] sendData;
        byte[] outData;

        LogUtils.debug("dukptEncrypt keyIndex:{} algType:{} cipherModeEnum:{} iv:{} ", keyIndex, algType, cipherModeEnum, ByteUtils.byteArray2HexString(iv));
        if (algType == null || cipherModeEnum == null || data == null) {
            LogUtils.error("parameters invalid");
            return null;
        }
        sendData = new byte[data.length + 64];

        int idx = 0;
        sendData[idx++] = (byte) 0xAC;
        sendData[idx++] = 0x00;

        byte[] fixData;
        if (algType == DukptAlgorithmModeEnum.DES) {
            sendData[idx++] = 0x00;
            fixData = new byte[(data.length + 7) / 8 * 8];
        } else {
            sendData[idx++] = 0x01;
            fixData = new byte[(data.length + 15) / 16 * 16];
        }

        System.arraycopy(data, 0, fixData, 0, data.length);

        if (keyIndex < 10) {
            sendData[idx++] = 0x00;
            sendData[idx++] = (byte) keyIndex;
        } else {
            sendData[idx++] = 0x01;
            sendData[idx++] = (byte) (keyIndex - 10);
        }

        byte cipherMode;
        // ECB always sends an 8-byte zero-filled IV. CBC without an IV sends a zero-filled one of
        // 8 bytes for DES or 16 for AES, and a supplied IV is sent as given.
        switch (cipherModeEnum) {
            case ECB:
                cipherMode = 0;
                iv = new byte[8];
                break;
            default:
                cipherMode = 1;
                if (iv == null || iv.length == 0) {
                    if (algType == DukptAlgorithmModeEnum.DES) {
                        iv = new byte[8];
                    } else {
                        iv = new byte[16];
                    }
                }
                break;
        }

        sendData[idx++] = cipherMode;
        // The byte after the cipher mode is 0x05 for AES and 0x00 for DES.
        if (algType == DukptAlgorithmModeEnum.AES) {
            sendData[idx++] = 0x05;
        } else {
            sendData[idx++] = 0x00;
        }

        sendData[idx++] = (byte) iv.length;
        System.arraycopy(iv, 0, sendData, idx, iv.length);
        idx += iv.length;

        byte[] dataLenByteArray = ByteUtils.short2ByteArrayHigh((short) fixData.length);
        sendData[idx++] = dataLenByteArray[0]; // data length
        sendData[idx++] = dataLenByteArray[1];

        System.arraycopy(fixData, 0, sendData, idx, fixData.length);
        idx += fixData.length;

        mCommInterface.commClearBuffer();
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, idx));
        if (ret != 0) {
            LogUtils.debug("dukptEncrypt send error: {}", ret);
            return null;
        }

        outData = new byte[fixData.length + 64];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("dukptEncrypt receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("dukptEncrypt return data:{}", ByteUtils.byteArray2HexString(rcv));

            if (rcv[0] == 0) {
                // The output length comes from reply bytes 1 and 2 through ByteUtils.byte2int
                // rather than from the padded input length.
                int outLen = ByteUtils.byte2int(rcv[1], rcv[2]);
                byte[] encData = new byte[outLen];
                System.arraycopy(rcv, 3, encData, 0, outLen);

                return encData;
            }
        }

        return null;
    }

    /**
     * Parses a stream of one-byte tag, one-byte length and value into a map whose values are
     * strings in the platform default charset. For example, 01 02 41 42 gives tag 0x01 with value
     * "AB". A repeated tag keeps its last value, and a trailing item cut short is left out.
     */
    public static Map<Byte, String> parseTlvData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        // The input is staged in a 2048-byte buffer, so longer input makes ByteBuffer.put throw
        // BufferOverflowException.
        buffer.put(data);
        Map<Byte, String> tlvMap = new HashMap<>();

        int step = 0;
        byte tag = 0;
        byte[] value = null;
        int len = 0;
        int i = 0;

        buffer.flip();
        while (buffer.hasRemaining()) {
            byte req = buffer.get();

            // step 0 reads the tag, step 1 reads the length and allocates the value, and step 2
            // collects value bytes until len are stored, then resets for the next tag.
            switch (step) {
                case 0:
                    tag = req;
                    i = 0;
                    step++;
                    break;
                case 1:
                    // len is reset to 0 after each complete item, so the shift keeps only the
                    // single current length byte, masked to 0 to 255.
                    len = (len << 8) | (req & 0xff);
                    LogUtils.debug("rxLen = {}", len);
                    i = 0;
                    step++;
                    value = new byte[len];
                    if (len == 0) {
                        tlvMap.put(tag, "");
                        step = 0;
                    }
                    break;
                case 2:
                    if (value == null) {
                        LogUtils.debug("value is null");
                        return tlvMap;
                    }

                    value[i] = req;
                    i++;
                    if (i >= len) {
                        step = 0;
                        i = 0;
                        len = 0;
                        tlvMap.put(tag, new String(value));
                    }
                    break;
            }
        }

        return tlvMap;
    }

    /**
     * 根据主密钥index获取对应的工作密钥index
     *
     * @param mKeyIdx    主密钥idx
     * @param wKeyType   工作密钥类型
     * @return           工作密钥index
     */
    private int getWorkIdxByMasterIdx(int mKeyIdx, WorkKeyTypeEnum wKeyType, boolean is3Des) {
        // Each master slot owns four consecutive work slots: MAC at +0, PIN at +1, TD at +2 and
        // encryption at +3. For example, master slot 5 maps to 20, 21, 22 and 23. Any other type,
        // including null, returns -2.
        int realIdx = 0;

        if (wKeyType == WorkKeyTypeEnum.PINKEY) {
            realIdx += (mKeyIdx * 4) + 1;
            LogUtils.debug("Tmk {}, wKey is tpk,idx {}", mKeyIdx, realIdx);
        } else if (wKeyType == WorkKeyTypeEnum.MACKEY) {
            realIdx += (mKeyIdx * 4) + 0;
            LogUtils.debug("Tmk {}, wKey is tak,idx {}", mKeyIdx, realIdx);
        } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
            realIdx += (mKeyIdx * 4) + 2;
            LogUtils.debug("Tmk {}, wKey is tdk,idx {}", mKeyIdx, realIdx);
        } else if (wKeyType == WorkKeyTypeEnum.ENCRYPTIONKEY) {
            realIdx += (mKeyIdx * 4) + 3;
            LogUtils.debug("Tmk {}, wKey is enk,idx {}", mKeyIdx, realIdx);
        } else {
            LogUtils.debug("Not support update {}", wKeyType);
            return -2;
        }

        return realIdx;
    }

    /**
     * Turns an algorithm and key length into the pad's algorithm code. DES uses 0, 1 and 2 for 8,
     * 16 and 24 bytes, SM4 uses 3 for 16 bytes, and AES uses 4 and 5 for 16 and 24 bytes; any
     * other combination returns -2. Callers check keyAlgTypeEnum for null first, because switching
     * on null throws.
     */
    private int getAlgType(ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, int keyLen) {
        int algType = 0;

        switch (keyAlgTypeEnum) {
            case DES:
                if (keyLen == DES_LEN) {
                    algType = 0; // 单密钥DES
                } else if (keyLen == TDES_LEN) {
                    algType = 1; // 2DES
                } else if (keyLen == TRIPLE_DES_LEN) {
                    algType = 2; // 3DES
                } else {
                    LogUtils.debug("DES key len must be 8/16/24 bytes, err len：{}", keyLen);
                    return -2;
                }
                break;
            case SM4:
                if (keyLen == 16) {
                    algType = 3;
                } else {
                    LogUtils.debug("SM4 key len must be 16 bytes, err len：{}", keyLen);
                    return -2;
                }
                break;
            case AES:
                if (keyLen == 16) {
                    algType = 4;
                } else if (keyLen == 24) {
                    algType = 5;
                } else {
                    LogUtils.debug("AES key len must be 16/24 bytes, err len：{}", keyLen);
                    return -2;
                }
                break;
            default:
                LogUtils.debug("Key type error");
                return -2;
        }

        return algType;
    }
}
