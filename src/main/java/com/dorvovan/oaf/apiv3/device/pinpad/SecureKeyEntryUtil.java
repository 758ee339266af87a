/*
 * Drives the pinpad's secure key entry screen and TR-31 work key injection through the native Ddi
 * layer. Each operation opens the pinpad device, sends one or more commands whose payload is a tag
 * byte, a two-byte length (high byte first) and a value, checks the return code and closes the
 * device, reporting failure as -7999 or another negative code. initPinpadSecureKeyEntry stores the
 * key index, key type and component count in static fields that setPinpadSecureKeyEntryMode later
 * encodes, so it must run first or the defaults (two components, index 0, DES) are sent.
 * injectTR31WK also records in a KeyBean which device slot each work key type of a master key
 * occupies.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

public class SecureKeyEntryUtil {

    private static final String TAG = "SecureKeyEntryUtil";
    //*********tag***********
    private static final byte TAG_PARAMETER_INPUT_MODE = 0x01;
    private static final byte TAG_SET_NEED_MANAGER_PWD = 0x02;
    private static final byte TAG_GET_NEED_MANAGER_PWD = 0x03;
    private static final byte TAG_GET_STATUS = 0x04;
    private static final byte TAG_MANAGER_NUM = 0x05;
    private static final byte TAG_MANAGER_INPUT_MODE = 0x06;
    private static final byte TAG_KEY_INDEX = 0x07;
    private static final byte TAG_KEY_COMPONENT_NUM = 0x08;
    private static final byte TAG_KEY_TYPE = 0x09;
    private static final byte TAG_KEY_COMPONENT_KCV = 0x0a;
    private static final byte TAG_INPUT_FINISH = 0x0b;
    //*******MODE********
    private static final int MODE_INPUT_PWD = 0;
    private static final int MODE_INPUT_KEY = 1;
    //***********CMD*******
    private static final int CMD_SET_INPUT_MODE = 1;
    private static final int CMD_SET_NEED_MANAGER_PWD = 2;
    private static final int CMD_GET_STATUS = 3;
    private static final int CMD_SET_MANAGER_PARAMETER = 4;
    private static final int CMD_MANAGER_PWD = 5;
    private static final int CMD_SET_KEY_PARAMETER = 6;
    private static final int CMD_GET_KCV = 7;
    private static final int CMD_CANCEL_INPUT = 8;
    private static final int CMD_INJECT_TR31_KEY = 9;
    //************定义变量******************
    private static final int MODE = 0;
    private static final int MODE_SECURE_KEY_ENTRY = 0x10;  //用于安全密钥框的模式

    // PWD check flow 密码检查流程

    private static final int PWD_CHECK_MANAGER_A = 0;
    private static final int PWD_MANAGER_A_FIRST_INPUT = 1;
    private static final int PWD_MANAGER_A_SECOND_INPUT = 2;
    private static final int PWD_CHECK_MANAGER_B = 3;
    private static final int PWD_MANAGER_B_FIRST_INPUT = 4;
    private static final int PWD_MANAGER_B_SECOND_INPUT = 5;
    private static final int PWD_CHECK_MANAGER_C = 6;
    private static final int PWD_MANAGER_C_FIRST_INPUT = 7;
    private static final int PWD_MANAGER_C_SECOND_INPUT = 8;


    /**
     * Static state shared by every caller: written by initPinpadSecureKeyEntry and read by
     * setPinpadSecureKeyEntryMode, so a second init changes what a later mode call sends.
     */
    private static int mKeyComponentNum = 2;
    private static int mKeyIndex = 0;
    private static SecureEntryKeyTypeEnum mKeyTypeEnum = SecureEntryKeyTypeEnum.SECURE_ENTRY_KEY_TYPE_ENUM_DES;

    /**
     * 设置pinpad面板加密布局
     *
     * @return 错误码
     */
    static int setPinpadLayout(int position, int[] keys){
        int ret;
        // The native result code is returned unchanged, with no mapping to the -7999 style codes
        // used elsewhere here.
        ret = Ddi.ddi_enter_pinMode(position,keys);
        LogUtils.debug("ddi_enter_pinMode ret:{}", ret);
        return ret;
    }

    /**
     * 获取加密随机密钥
     *
     * @return 错误码
     */
   static int getPinpadLayoutRandom(byte[] random){
        int ret;
        // The caller supplies the buffer; the native call fills it and its result code is passed
        // back.
        ret = Ddi.ddi_pin_getPinRandom(random);
        LogUtils.debug("ddi_pin_getPinRandom ret:{}", ret);
        return ret;
    }

    /**
     * 设置仿真安全密码键盘加密字符模式
     *
     * @param mode 加密字符模式
     */
    static void setRandomMode(int mode){
        Ddi.ddi_pin_set_random_mode(mode);
    }

    /**
     * 初始化安全密码框
     *
     * @param isCheckPassword   是否需要检查密码
     * @param keyIndex          密钥索引
     * @param keyTypeEnum       密钥类型
     * @param keyComponentNum   密钥成分数量
     *
     * @return 错误码
     */
    static int initPinpadSecureKeyEntry(boolean isCheckPassword, int keyIndex, SecureEntryKeyTypeEnum keyTypeEnum, int keyComponentNum){
        int ret;
        int mode;
        int cmd;
        int[] devhandle = new int[10];

        // Stored before the device is opened, so the values are kept even when opening fails and
        // -7999 is returned.
        mKeyComponentNum = keyComponentNum;
        mKeyIndex = keyIndex;
        mKeyTypeEnum = keyTypeEnum;

        LogUtils.debug(TAG + "initPinpadSecureKeyEntry isCheckPassword:{}", isCheckPassword);
        LogUtils.debug(TAG + "initPinpadSecureKeyEntry keyIndex:{}", keyIndex);
        LogUtils.debug(TAG + "initPinpadSecureKeyEntry keyTypeEnum:{}", keyTypeEnum);
        LogUtils.debug(TAG + "initPinpadSecureKeyEntry keyComponentNum:{}", keyComponentNum);

        mode = MODE;
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_opendevice ret:{}", ret);

        // If the device cannot be opened, no command is sent and -7999 is returned.
        if (ret != 0){
            return -7999;
        }

        LogUtils.debug(TAG + "ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

        //设置模式

        mode = MODE_SECURE_KEY_ENTRY;
        cmd = CMD_SET_NEED_MANAGER_PWD;
        int count = 0;
        byte[] data = new byte[512];
        // Payload is tag 0x02, length 0x0001 and one value byte; the value is 0 when password
        // checking is requested and 1 otherwise, the inverse of the boolean.
        data[count++] = TAG_SET_NEED_MANAGER_PWD;
        data[count++] = 0;
        data[count++] = 1;

        if (isCheckPassword){
            data[count++] = 0;
        } else {
            data[count++] = 1;
        }

        byte[] tmpResult = new byte[128];
        int[] len = new int[1];

        LogUtils.debug(TAG + "set need password data:{}", ByteUtils.byteArray2HexString(data));

        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);

        LogUtils.debug(TAG + "set need password result:{}", ret);
        if (0 != ret){
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            return -7999;
        }

        // Only when checking is requested is the device asked for its status, which decides
        // between the two special return codes below.
        if (isCheckPassword){
            //获取状态

            mode = MODE_SECURE_KEY_ENTRY;
            cmd = CMD_GET_STATUS;
            count = 0;
            data = new byte[512];
            data[count++] = TAG_GET_STATUS;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = 0;

            tmpResult = new byte[128];
            len = new int[1];

            LogUtils.debug(TAG + "get status data:{}", ByteUtils.byteArray2HexString(data));

            ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);

            LogUtils.debug(TAG + "get status result:{}", ret);
            if (0 != ret){
                Ddi.ddi_pinpad_closedevice(MODE, devhandle);
                return -7999;
            }

            LogUtils.debug(TAG + "get status tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));

            // The reply begins with a three-byte tag and length header, so byte 3 is the first
            // value byte; a zero there is treated as a first run.
            boolean isFirstRun = tmpResult[3] == 0;
            LogUtils.debug(TAG + "get status isFirstRun:{}", isFirstRun);

            mode = MODE;
            ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
            LogUtils.debug(TAG + "ddi_pinpad_closedevice ret:{}", ret);

            // With checking requested this method never returns 0: it gives -7012 on a first run
            // and -7013 otherwise, and the caller must use these to choose the next step.
            if (isCheckPassword){
                if (isFirstRun){
                    return -7012;
                } else {
                    return -7013;
                }
            }
        }

        // Reached only when no password check was requested.
        mode = MODE;
        ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_closedevice ret:{}", ret);

        return 0;
    }

    /**
     * 设置密码框的模式
     *
     * @param secureKeyEntryMode    密码框的模式
     *
     * @return 错误码
     */
    static int setPinpadSecureKeyEntryMode(SecureKeyEntryModeEnum secureKeyEntryMode){
        int ret;
        int mode;
        int cmd;
        int[] devhandle = new int[10];

        LogUtils.debug(TAG + "setPinpadSecureKeyEntryMode secureKeyEntryMode:{}", secureKeyEntryMode);

        //打开PINPAD设备
        mode = MODE;
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_opendevice ret:{}", ret);

        if (ret != 0){
            return -7999;
        }

        LogUtils.debug(TAG + "ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

        //设置预设的MANAGER
        mode = MODE_SECURE_KEY_ENTRY;

        int count = 0;
        byte[] data = new byte[512];
        byte[] tmpResult = new byte[128];

        int[] len = new int[1];

        // Password mode sends the manager count, while key mode sends the key parameters; both
        // then set the input mode in the same open session.
        if (secureKeyEntryMode == SecureKeyEntryModeEnum.ENTRY_MODE_ENUM_PASSWORD){
            cmd = CMD_SET_MANAGER_PARAMETER;

            data[count++] = TAG_MANAGER_NUM;
            data[count++] = 0;
            data[count++] = 1;
            // The stored component count is reused as the number of managers and is cut to one
            // byte.
            data[count++] = (byte) mKeyComponentNum;

            LogUtils.debug(TAG + "set MANAGER:{}", ByteUtils.byteArray2HexString(data));

            ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);

            LogUtils.debug(TAG + "MANAGER result:{}", ret);
            if (0 != ret){
                Ddi.ddi_pinpad_closedevice(MODE, devhandle);
                return -7999;
            }
        } else {
            //设置密钥

            mode = MODE_SECURE_KEY_ENTRY;
            cmd = CMD_SET_KEY_PARAMETER;
            count = 0;

            // The key index item has length 2 with the high byte fixed at 0, so only the low 8
            // bits of mKeyIndex reach the device; for example index 5 is encoded 07 00 02 00 05.
            data[count++] = TAG_KEY_INDEX;
            data[count++] = 0;
            data[count++] = 2;
            data[count++] = 0;
            data[count++] = (byte) mKeyIndex;
            data[count++] = TAG_KEY_COMPONENT_NUM;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = (byte) mKeyComponentNum;
            data[count++] = TAG_KEY_TYPE;
            data[count++] = 0;
            data[count++] = 1;
            // Type byte is 4 for AES and 0 for every other key type.
            if (mKeyTypeEnum == SecureEntryKeyTypeEnum.SECURE_ENTRY_KEY_TYPE_ENUM_AES){
                data[count++] = 4;
            } else {
                data[count++] = 0;
            }

            LogUtils.debug(TAG + "set key:{}", ByteUtils.byteArray2HexString(data));

            ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);

            LogUtils.debug(TAG + "set key result:{}", ret);
            if (0 != ret){
                Ddi.ddi_pinpad_closedevice(MODE, devhandle);
                return -7999;
            }
        }

        //设置加密模式

        mode = MODE_SECURE_KEY_ENTRY;
        // Set last, after the manager or key parameters, and in the same device session.
        cmd = CMD_SET_INPUT_MODE;
        count = 0;
        data = new byte[512];

        data[count++] = TAG_PARAMETER_INPUT_MODE;
        data[count++] = 0;
        data[count++] = 1;

        // Input mode value 0 selects password entry, 1 selects key component entry.
        if (secureKeyEntryMode == SecureKeyEntryModeEnum.ENTRY_MODE_ENUM_PASSWORD){
            data[count++] = 0;
        } else {
            data[count++] = 1;
        }

        tmpResult = new byte[128];
        len = new int[1];

        LogUtils.debug(TAG + "set input mode data:{}", ByteUtils.byteArray2HexString(data));

        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);

        LogUtils.debug(TAG + "setPinpadSecureKeyEntryMode result:{}", ret);
        if (0 != ret){
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            return -7999;
        }

        mode = MODE;
        ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_closedevice ret:{}", ret);

        return 0;
    }

    /**
     * 处理管理密码的输入
     *
     * @param   managerPwdInputMode
     *
     * @return  错误码
     */
    static int processManagerPassword(ManagerPwdInputMode managerPwdInputMode){
        int ret;
        int mode;
        int cmd;
        int[] devhandle = new int[10];

        //打开PINPAD设备

        mode = MODE;
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0){
            return -7999;
        }

        LogUtils.debug(TAG + "ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

        //处理管理密码

        mode = MODE_SECURE_KEY_ENTRY;
        cmd = CMD_MANAGER_PWD;
        int count = 0;
        byte[] data = new byte[512];
        data[count++] = TAG_MANAGER_INPUT_MODE;
        data[count++] = 0;
        data[count++] = 1;
        // The enum ordinal is sent as the value, so reordering the ManagerPwdInputMode constants
        // changes what the device receives.
        data[count++] = (byte) managerPwdInputMode.ordinal();

        byte[] tmpResult = new byte[128];
        int[] len = new int[1];

        LogUtils.debug(TAG + "processManagerPassword data:{}", ByteUtils.byteArray2HexString(data));

        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);

        LogUtils.debug(TAG + "processManagerPassword result:{}", ret);
        if (0 != ret){
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            // The failure code depends on the step: verify steps give -7014, second input steps
            // give -7015, and every other step gives -7999.
            switch (managerPwdInputMode){
                case MODE_INPUT_VERIFY_PWD_A:
                case MODE_INPUT_VERIFY_PWD_B:
                case MODE_INPUT_VERIFY_PWD_C:
                    return -7014;

                case MODE_INPUT_PWD_A_SECOND:
                case MODE_INPUT_PWD_B_SECOND:
                case MODE_INPUT_PWD_C_SECOND:
                    return -7015;
                default:
                    return -7999;
            }
        }

        mode = MODE;
        ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_closedevice ret:{}", ret);

        return 0;
    }

    /**
     * 输入密钥成分
     *
     * @param keyComponentInputMode
     *
     * @return  KCV，失败返回null
     */
    static byte[] processKeyComponent(int keyComponentInputMode){
        // Returns null on any failure instead of an error code, so callers must check for null
        // before reading the KCV.
        int ret;
        int mode;
        int cmd;
        int[] devhandle = new int[10];

        //打开PINPAD设备

        mode = MODE;
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0){
            return null;
        }

        LogUtils.debug(TAG + "ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

        mode = MODE_SECURE_KEY_ENTRY;
        cmd = CMD_GET_KCV;
        int count = 0;
        byte[] data = new byte[512];
        data[count++] = TAG_KEY_COMPONENT_KCV;
        data[count++] = 0;
        data[count++] = 1;
        // The caller's mode is sent unchecked and cut to one byte.
        data[count++] = (byte) keyComponentInputMode;

        byte[] tmpResult = new byte[128];
        int[] len = new int[1];

        LogUtils.debug(TAG + "processKeyComponent data:{}", ByteUtils.byteArray2HexString(data));

        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);

        LogUtils.debug(TAG + "get kcv result:{}", ret);
        if (0 != ret){
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            return null;
        }

        // The four KCV bytes are taken right after the three-byte tag and length header of the
        // reply.
        byte[] kcv = new byte[4];
        System.arraycopy(tmpResult, 3, kcv, 0, 4);
        LogUtils.debug(TAG + "processKeyComponent tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));

        mode = MODE;
        ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_closedevice ret:{}", ret);

        return kcv;
    }

    /**
     * 退出安全密码框
     *
     * @return 错误码
     */
    static int exitSecureKeyEntry(){
        int ret;
        int mode;
        int cmd;
        int[] devhandle = new int[10];

        //打开PINPAD设备

        mode = MODE;
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_opendevice ret:{}", ret);

        if (ret != 0){
            return -7999;
        }

        LogUtils.debug(TAG + "ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

        mode = MODE_SECURE_KEY_ENTRY;
        cmd = CMD_CANCEL_INPUT;
        int count = 0;
        byte[] data = new byte[512];
        // Sent under the cancel command with the finish tag and value 0 to leave the entry screen.
        data[count++] = TAG_INPUT_FINISH;
        data[count++] = 0;
        data[count++] = 1;
        data[count++] = 0;

        byte[] tmpResult = new byte[128];
        int[] len = new int[1];

        LogUtils.debug(TAG + "exitSecureKeyEntry data:{}", ByteUtils.byteArray2HexString(data));

        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);

        LogUtils.debug(TAG + "exitSecureKeyEntry result:{}", ret);

        if (0 != ret){
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            return -7999;
        }

        mode = MODE;
        ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_closedevice ret:{}", ret);

        return 0;
    }

    static int injectTR31WK(int mKeyIdx, byte[] tr31Data, byte[] outData) {
        int mTkIdx = PinPadUtils.TAK_INDEX_OFFSET, mTpkIdx = PinPadUtils.TPK_INDEX_OFFSET, mTdkIdx = PinPadUtils.TDK_INDEX_OFFSET, mKeyLocation;
        byte[] tmpResult = new byte[128];
        int ret;
        int mode;
        int cmd;
        int[] devhandle = new int[10];

        // The master key index must lie in 0 up to, but not including,
        // PinPadUtils.MKEY_EXTERNAL_MAX_INDEX; otherwise -7002.
        if ((mKeyIdx < 0) || (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX)) {
            return -7002;
        }
        // 499 bytes is the most the 512-byte buffer can hold: the index item takes 5 bytes, the
        // TR-31 tag and length 3, and the trailing work key index item 5, so 5 + 3 + 499 + 5 =
        // 512.
        if ((tr31Data == null) || (tr31Data.length < 8) || (tr31Data.length > 512 - 13) || (null == outData) || (outData.length < 8)) {
            return -2;
        }

        DBUtils dbUtils = new DBUtils();
        // A missing bean means this master index has not been recorded yet; it is added only if
        // the key actually exists in the device.
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        if (null == keyBean) { //首次插入的数据库
            Ddi.ddi_innerkey_open();
            // A nonzero result from the key check means no master key exists at that index, and
            // -7001 is returned.
            ret = Ddi.ddi_innerkey_ioctl_key_check(Ddi.KEY_REGION_MASTER, mKeyIdx);
            Ddi.ddi_innerkey_close();
            if (0 != ret) { //底层不存在对应主密钥
                dbUtils.close();
                return -7001;
            } else { //底层存在主密钥，插入数据库
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
            }

            // A new bean takes the caller's index as its real index as well.
            keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
            dbUtils.addKey(keyBean);
        }
        LogUtils.debug("injectTR31WK mKeyIdx {} realmKeyIdx {}", mKeyIdx, keyBean.getmKeyRealIndex());

        WorkKeyTypeEnum wKeyType; //区分MAC TDK PIN
        // Bytes 5 and 6 of the TR-31 header give the key usage: P0 gives a PIN key, D0 a data key,
        // M0 to M8 a MAC key; any other usage returns -2.
        if (tr31Data[5] == 'P' && tr31Data[6] == '0') {
            wKeyType = WorkKeyTypeEnum.PINKEY;
        } else if (tr31Data[5] == 'D' && tr31Data[6] == '0') {
            wKeyType = WorkKeyTypeEnum.TDKEY;
        } else if (tr31Data[5] == 'M' && (tr31Data[6] >= '0' && tr31Data[6] <= '8')) {
            wKeyType = WorkKeyTypeEnum.MACKEY;
        } else {
            LogUtils.error("parse work key type error");
            return -2;
        }

        LogUtils.debug("work key type：{}",wKeyType);
        //每个主密钥索引对应3个工作密钥,分别分配索引。每次注入工作密钥，按工作密钥类型对应放到不同的索引上
        //mk0-tak0-tpk1-tdk2,mk1-tak4-tpk5-tdk6
        int mkRealIndex = mKeyIdx * PinPadUtils.EACH_WKEY_BLOCK_OF_MKEY;
        int workKeyRealIdx;
        if (wKeyType == WorkKeyTypeEnum.MACKEY) {
            mKeyLocation = mTkIdx;
            workKeyRealIdx = mkRealIndex + mKeyLocation;
            keyBean.setTakRealIndex(workKeyRealIdx);
            LogUtils.debug("wKey is tak,idx {}", workKeyRealIdx);
        } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
            mKeyLocation = mTpkIdx;
            workKeyRealIdx = mkRealIndex + mKeyLocation;
            keyBean.setTpkRealIndex(workKeyRealIdx);
            LogUtils.debug("wKey is tpk,idx {}", workKeyRealIdx);
        } else {
            mKeyLocation = mTdkIdx;
            workKeyRealIdx = mkRealIndex + mKeyLocation;
            keyBean.setTdkRealIndex(workKeyRealIdx);
            LogUtils.debug("wKey is tdk,idx {}", workKeyRealIdx);
        }
        LogUtils.debug("realIdx:{}", workKeyRealIdx);
        //开始注入密钥
        mode = MODE;
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7999;
        }

        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

        mode = MODE_SECURE_KEY_ENTRY;
        cmd = CMD_INJECT_TR31_KEY;

        int count = 0;
        byte[] data = new byte[512];

        // The caller's mKeyIdx is sent as two bytes, high byte first, not the real index stored in
        // the bean.
        byte[] keyIndex = ByteUtils.short2ByteArrayHigh((short) mKeyIdx);  //主密钥索引
        data[count++] = TAG_KEY_INDEX;
        data[count++] = 0x00;
        data[count++] = 0x02;
        data[count++] = keyIndex[0];
        data[count++] = keyIndex[1];


        // TR31数据：标签0x0c，两字节长度，后跟数据
        int dLen = tr31Data.length;
        byte[] tr31DataLen = ByteUtils.short2ByteArrayHigh((short) dLen);
        // The whole TR-31 block follows tag 0x0c with its length as two bytes, high byte first;
        // for a 112-byte block the header is 0c 00 70.
        data[count++] = 0x0c;
        data[count++] = tr31DataLen[0];
        data[count++] = tr31DataLen[1];

        System.arraycopy(tr31Data, 0, data, count, dLen);
        count += dLen;

        keyIndex = ByteUtils.short2ByteArrayHigh((short) workKeyRealIdx);  //工作密钥实际索引
        // Tag 13 carries the computed work key slot so the device stores the key there.
        data[count++] = 13;
        data[count++] = 0x00;
        data[count++] = 0x02;
        data[count++] = keyIndex[0];
        data[count++] = keyIndex[1];


        // Only the filled part of the buffer is logged.
        LogUtils.debug("the end data:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, count)));

        int[] len = new int[1];

        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);
        LogUtils.debug("ddi_pinpad_deal_cmd result:{}", ret);

        //关闭设备
        mode = MODE;
        // The device is closed before the result is checked, so it is closed on both success and
        // failure.
        Ddi.ddi_pinpad_closedevice(mode, devhandle);
        // The reported length must lie between 0 and the 128-byte result buffer before any bytes
        // are copied.
        if (ret != 0 || len[0] < 0 || len[0] > tmpResult.length) {
            dbUtils.close();
            LogUtils.error("ddi_pinpad_deal_cmd return error");
            return -1;
        }

        // The bean is saved only after a successful injection, so the recorded work key slot
        // matches what the device now holds.
        dbUtils.addKey(keyBean);
        dbUtils.close();

        LogUtils.debug("KCV len:{}", len[0]);
        // Replies shorter than 7 bytes are copied whole; longer ones lose their three-byte header,
        // so a reply of 7 bytes returns the 4 value bytes from offset 3 and the result 4.
        if (len[0] < 7) {
            if (len[0] > outData.length) {
                return -2;
            }
            System.arraycopy(tmpResult, 0, outData, 0, len[0]);
            return len[0];
        } else {
            if (len[0] - 3 > outData.length) {
                return -2;
            }
            System.arraycopy(tmpResult, 3, outData, 0, len[0] - 3);
            return len[0] - 3;
        }
    }

}
