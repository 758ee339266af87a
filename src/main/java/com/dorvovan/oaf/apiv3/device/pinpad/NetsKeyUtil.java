/*
 * Stores keys and derives session keys in the pinpad through the native Ddi driver, for use by
 * other classes in this package. Every hardware step opens the pinpad, sends one command under
 * command group NETS_MODE with a byte payload of tag, two-byte length and value entries, then
 * closes it. writeKek and writeWKeyByKek first send an algorithm-type command in its own
 * open/close cycle, then reopen the device for the key write. The other methods use DBUtils to
 * check that the decrypting keys are registered, adding them when the inner-key store already
 * holds them. On success they record the new key in the database.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

class NetsKeyUtil {

    /**
     * Device mode passed to every ddi_pinpad_opendevice and ddi_pinpad_closedevice call; each open
     * must be matched by a close with the same mode and handle array.
     */
    private static final int MODE = 0;
    private static final int NETS_ALGORITHM_TYPE = 1;
    /**
     * Command group shared by all ddi_pinpad_deal_cmd calls here; the constants below select the
     * sub-command within it, and bseed and GKM writes share sub-command 5.
     */
    private static final int NETS_MODE = 3;
    private static final int NETS_WRITE_KEK = 3;
    private static final int NETS_WRITE_TWK = 4;
    private static final int NETS_WRITE_GKM_BSEED = 5;
    private static final int NETS_WRITE_SESSION = 6;


    /**
     * Sends the algorithm-type command, then writes a key-encrypting key at kekIdx, decrypted
     * under the key at decMKeyIdx. Returns -7010 if the device will not open, -7011 if the
     * algorithm command fails, otherwise the raw driver result of the write, where 0 means
     * success.
     */
    static int writeKek(int kekIdx, byte[] keyData, int keyDataLen, int decMKeyIdx, DecryptKeyAlgorithmEnum algorithmEnum) {
        int[] devHandle = new int[10];
        int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) return -7010;

        // Only the first 4 bytes are sent: tag 1, length 0x00 0x01, and a one-byte value that is
        // always 0.
        byte[] data = new byte[100];
        int datalen = 4;

        data[0] = 1;
        data[1] = 0;
        data[2] = 1;
        // 算法类型固定写0
        algorithmEnum.ordinal();
        data[3] = 0;

        ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], NETS_MODE, NETS_ALGORITHM_TYPE, datalen,
                data, new int[0], new byte[0]);

        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

        // The device is closed before the result is checked, so a failed algorithm command does
        // not leave it open.
        Ddi.ddi_pinpad_closedevice(MODE, devHandle);

        if (ret != 0) return -7011;

        // The key write runs in a fresh open/close cycle with a new handle array.
        devHandle = new int[10];
        ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

        if (ret != 0) return -7010;

        data = new byte[512];
        // Each entry is tag, two length bytes (high first, as the 0x00 0x01 pairs show) and the
        // value; indexes are cast to one byte, so they must be 0 to 255.
        int off = 0;
        //加密密钥的密钥索引
        data[off++] = 0x02;
        data[off++] = 0x00;
        data[off++] = 0x01;
        data[off++] = (byte) decMKeyIdx;
        //描述密钥索引
        data[off++] = 0x04;
        data[off++] = 0x00;
        data[off++] = 0x01;
        data[off++] = (byte) kekIdx;
        //密钥描述符
        data[off++] = 0x05;
        // keyDataLen is cast to short for the length field, so it must fit in 16 bits.
        byte[] len = ByteUtils.short2ByteArrayHigh((short) keyDataLen);
        data[off++] = len[0];
        data[off++] = len[1];
        //密钥体
        System.arraycopy(keyData, 0, data, off, keyDataLen);
        off = off + keyDataLen;

        LogUtils.debug("kekLen:{} data:{}", off, ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, off)));
        // 写密钥索引
        int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], NETS_MODE, NETS_WRITE_KEK,
                off, data, new int[0], new byte[0]);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);

        // The close result is only logged; the caller sees the write result.
        ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);

        return result;
    }

    /**
     * Same two-step flow as writeKek, but the payload uses tags 0x04, 0x06 and 0x07 to write a
     * working key at wKeyRealIndex under the KEK at kekIdx, using sub-command NETS_WRITE_TWK.
     * Error codes and return value match writeKek.
     */
    static int writeWKeyByKek(int kekIdx, byte[] keyData, int keyDataLen, int wKeyRealIndex, DecryptKeyAlgorithmEnum algorithmEnum) {

        int[] devHandle = new int[10];
        int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) return -7010;
        int off = 0;

        byte[] data = new byte[100];
        int datalen = 4;

        data[0] = 1;
        data[1] = 0;
        data[2] = 1;
        // 算法类型固定写0
        algorithmEnum.ordinal();
        data[3] = 0;

        ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], NETS_MODE, NETS_ALGORITHM_TYPE, datalen,
                data, new int[0], new byte[0]);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

        // The failure branch closes the device itself before returning -7011, since the success
        // path closes it below.
        if (ret != 0) {
            Ddi.ddi_pinpad_closedevice(MODE, devHandle);
            return -7011;
        }
        ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);

        devHandle = new int[10];
        ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) return -7010;
        off = 0;
        data = new byte[512];
        //加密密钥的密钥索引
        data[off++] = 0x04;
        data[off++] = 0x00;
        data[off++] = 0x01;
        data[off++] = (byte) kekIdx;
        //密钥描述信息
        data[off++] = 0x06;
        data[off++] = 0x00;
        data[off++] = 0x01;
        data[off++] = (byte) wKeyRealIndex;
        //密钥描述符
        data[off++] = 0x07;
        byte[] len = ByteUtils.short2ByteArrayHigh((short) keyDataLen);
        data[off++] = len[0];
        data[off++] = len[1];
        //密钥体
        System.arraycopy(keyData, 0, data, off, keyDataLen);
        off = off + keyDataLen;

        LogUtils.debug("kekLen:{} data:{}", off, ByteUtils.byteArray2HexString(Arrays.copyOf(data, off)));
        //写工作密钥
        int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], NETS_MODE, NETS_WRITE_TWK,
                off, data, new int[0], new byte[0]);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);

        ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
        return result;

    }


    /**
     * Writes a bseed key at bseedKeyIndex under the KEK registered as kekIndex, then records
     * bseedKeyIndex in the database. Returns 0 on success, -7001 if the KEK is neither in the
     * database nor in the inner-key store, -7010 if the device will not open, and -1 on a driver
     * failure or any caught exception or link error.
     */
    static int writeBseedKey(int kekIndex, int bseedKeyIndex, byte[] bseedKeyData, byte[] iv) throws Exception {

        DBUtils dbUtils = null;
        try {
            // A null or short iv is replaced by 8 zero bytes; a longer iv is accepted, but only
            // its first 8 bytes are sent.
            if (iv == null || iv.length < 8) {
                iv = new byte[8];
                Arrays.fill(iv, (byte) 0);
            }
            dbUtils = new DBUtils();
            // A KEK missing from the database but reported present by ddi_innerkey_ioctl_key_check
            // (result 0) is registered with its real index equal to kekIndex, so later calls skip
            // the hardware check.
            KeyBean keyBean = dbUtils.queryBymKeyIndex(kekIndex);
            if (keyBean == null) {
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_ioctl_key_check(Ddi.KEY_REGION_MASTER, kekIndex);
                Ddi.ddi_innerkey_close();
                if (result == 0) {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", kekIndex);
                    keyBean = new KeyBean(kekIndex, kekIndex, 0);
                    dbUtils.addKey(keyBean);
                } else {
                    dbUtils.close();
                    return -7001;
                }
            }
            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                dbUtils.close();
                return -7010;
            }
            int off;
            byte[] data = new byte[128];
            off = 0;
            //加密密钥的密钥索引
            data[off++] = 0x08;
            data[off++] = 0x00;
            data[off++] = 0x01;
            // The encrypting-key field uses the stored real index, not kekIndex, so a database
            // mapping to a different slot is honoured.
            data[off++] = (byte) keyBean.getmKeyRealIndex();
            //袋装密钥索引
            data[off++] = 0x09;
            data[off++] = 0x00;
            data[off++] = 0x01;
            data[off++] = (byte) bseedKeyIndex;
            //初始填充数据
            data[off++] = 0x0A;
            data[off++] = 0x00;
            data[off++] = 0x08;
            System.arraycopy(iv, 0, data, off, 8);
            off += 8;
            //密钥长度
            int keyDataLen = bseedKeyData.length;
            data[off++] = 0x0B;
            byte[] len = ByteUtils.short2ByteArrayHigh((short) keyDataLen);
            data[off++] = len[0];
            data[off++] = len[1];
            //密钥体
            System.arraycopy(bseedKeyData, 0, data, off, keyDataLen);
            off += keyDataLen;
            LogUtils.debug("writeBseedKey Len:{} data:{}", off, ByteUtils.byteArray2HexString(Arrays.copyOf(data, off)));
            int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], NETS_MODE, NETS_WRITE_GKM_BSEED,
                    off, data, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);

            // Only a 0 result registers the new key, with its real index equal to bseedKeyIndex;
            // any other result falls through to -1.
            if (result == 0) {
                dbUtils.addKey(new KeyBean(bseedKeyIndex, bseedKeyIndex, 0));
                dbUtils.close();
                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        if (dbUtils != null) {
            dbUtils.close();
        }
        return -1;
    }

    /**
     * Builds the same payload and sends the same sub-command as writeBseedKey; only the key
     * parameters and the log label differ. Return codes, the iv default and the 106-byte key limit
     * are the same.
     */
    static int writeGkmKey(int kekIndex, int gkmKeyIndex, byte[] gkmKeyData, byte[] iv) throws Exception {
        DBUtils dbUtils = null;
        try {
            if (iv == null || iv.length < 8) {
                iv = new byte[8];
                Arrays.fill(iv, (byte) 0);
            }
            dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(kekIndex);
            if (keyBean == null) {
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_ioctl_key_check(Ddi.KEY_REGION_MASTER, kekIndex);
                Ddi.ddi_innerkey_close();
                if (result == 0) {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", kekIndex);
                    keyBean = new KeyBean(kekIndex, kekIndex, 0);
                    dbUtils.addKey(keyBean);
                } else {
                    dbUtils.close();
                    return -7001;
                }
            }
            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                dbUtils.close();
                return -7010;
            }
            int off;
            byte[] data = new byte[128];
            off = 0;
            //加密密钥的密钥索引
            data[off++] = 0x08;
            data[off++] = 0x00;
            data[off++] = 0x01;
            data[off++] = (byte) keyBean.getmKeyRealIndex();
            //袋装密钥索引
            data[off++] = 0x09;
            data[off++] = 0x00;
            data[off++] = 0x01;
            data[off++] = (byte) gkmKeyIndex;
            //初始填充数据
            data[off++] = 0x0A;
            data[off++] = 0x00;
            data[off++] = 0x08;
            System.arraycopy(iv, 0, data, off, 8);
            off += 8;
            //密钥长度
            int keyDataLen = gkmKeyData.length;
            data[off++] = 0x0B;
            byte[] len = ByteUtils.short2ByteArrayHigh((short) keyDataLen);
            data[off++] = len[0];
            data[off++] = len[1];
            //密钥体
            System.arraycopy(gkmKeyData, 0, data, off, keyDataLen);
            off += keyDataLen;
            LogUtils.debug("writeGkmKey Len:{} data:{}", off, ByteUtils.byteArray2HexString(Arrays.copyOf(data, off)));
            int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], NETS_MODE, NETS_WRITE_GKM_BSEED,
                    off, data, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
            // On success gkmKeyIndex is recorded in the database with its real index equal to
            // itself.
            if (result == 0) {
                dbUtils.addKey(new KeyBean(gkmKeyIndex, gkmKeyIndex, 0));
                dbUtils.close();
                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        if (dbUtils != null) {
            dbUtils.close();
        }
        return -1;
    }


    /**
     * Asks the pinpad to derive a session working key from the GKM and bseed keys, card data (csn,
     * can, trnCrn) and iv, and stores it in one of four slots reserved for sessionKeyIndex. Both
     * source keys must be known to the database or the inner-key store, or -7001 is returned.
     * Returns 0 on success, -7010 if the device will not open, and -1 otherwise.
     */
    static int generateSessionKey(int gkmKeyIndex, int bseedKeyIndex, byte[] csn, byte[] can, byte[] trnCrn, byte[] iv,
                                  WorkKeyTypeEnum wKeyType, int sessionKeyIndex, CipherModeEnum cipherModeEnum, CalcModeEnum calcModeEnum) {
        DBUtils dbUtils = null;
        try {
            if (iv == null || iv.length < 8) {
                iv = new byte[8];
                Arrays.fill(iv, (byte) 0);
            }
            dbUtils = new DBUtils();
            //1，id为gkmKeyIndex的mKeyRealIndex
            KeyBean gkmKeyBean = dbUtils.queryBymKeyIndex(gkmKeyIndex);
            if (gkmKeyBean == null) {
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_ioctl_key_check(Ddi.KEY_REGION_MASTER, gkmKeyIndex);
                Ddi.ddi_innerkey_close();
                if (result == 0) {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", gkmKeyIndex);
                    gkmKeyBean = new KeyBean(gkmKeyIndex, gkmKeyIndex, 0);
                    dbUtils.addKey(gkmKeyBean);
                } else {
                    dbUtils.close();
                    return -7001;
                }
            }
            LogUtils.debug("generateSessionKey gkmKeyIndex {} realmKeyIdx {}", gkmKeyIndex, gkmKeyBean.getmKeyRealIndex());
            //2，id为bseedIndex的mKeyRealIndex 默认底层索引与id相同
            KeyBean bseedKeyBean = dbUtils.queryBymKeyIndex(bseedKeyIndex);
            if (bseedKeyBean == null) {
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_ioctl_key_check(Ddi.KEY_REGION_MASTER, bseedKeyIndex);
                Ddi.ddi_innerkey_close();
                if (result == 0) {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", bseedKeyIndex);
                    bseedKeyBean = new KeyBean(bseedKeyIndex, bseedKeyIndex, 0);
                    dbUtils.addKey(bseedKeyBean);
                } else {
                    dbUtils.close();
                    return -7001;
                }
            }
            LogUtils.debug("generateSessionKey bseedKeyIndex {} realmKeyIdx {}", bseedKeyIndex, bseedKeyBean.getmKeyRealIndex());
            //3, sessionKey
            KeyBean sessionKeyBean = dbUtils.queryBymKeyIndex(sessionKeyIndex);
            if (sessionKeyBean == null) {
                sessionKeyBean = new KeyBean(sessionKeyIndex, sessionKeyIndex, 0);
                dbUtils.addKey(sessionKeyBean);
            }
            LogUtils.debug("generateSessionKey sessionKeyIndex {} realmKeyIdx {}", sessionKeyIndex, sessionKeyBean.getmKeyRealIndex());


            //4，计算出工作秘钥的真实索引（每个会话密钥占4个位置：TAK、TPK、TDK、TEK）
            int realIdx = sessionKeyIndex * PinPadUtils.EACH_WKEY_BLOCK_OF_MKEY;
            //5，真实索引记录到会话密钥中
            if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                sessionKeyBean.setTakRealIndex(realIdx);
                LogUtils.debug("wKey is tak,idx {}", realIdx);
            } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                realIdx += PinPadUtils.TPK_INDEX_OFFSET;
                sessionKeyBean.setTpkRealIndex(realIdx);
                LogUtils.debug("wKey is tpk,idx {}", realIdx);
            } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                realIdx += PinPadUtils.TDK_INDEX_OFFSET;
                sessionKeyBean.setTdkRealIndex(realIdx);
                LogUtils.debug("wKey is tdk,idx {}", realIdx);
            } else {
                realIdx += PinPadUtils.TEK_INDEX_OFFSET;
                sessionKeyBean.setTekRealIndex(realIdx);
                LogUtils.debug("wKey is tek,idx {}", realIdx);
            }

            int cipherMode = 0;
            int calcMode = 0;
            // Enum values without a case here keep the default 0; a null enum throws inside the
            // try and returns -1.
            switch (cipherModeEnum) {
                case ECB:
                    cipherMode = 0;
                    break;
                case CBC:
                    cipherMode = 1;
                    break;
                case OWF2:
                    cipherMode = 2;
                    break;
            }
            switch (calcModeEnum) {
                case DECRYPT:
                    calcMode = 0;
                    break;
                case ENCRYPT:
                    calcMode = 1;
                    break;
            }

            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                dbUtils.close();
                return -7010;
            }

            int off;
            byte[] data = new byte[128];
            off = 0;
            //解密密钥的密钥索引
            data[off++] = 0x0C;
            data[off++] = 0x00;
            data[off++] = 0x01;
            // The GKM and bseed fields send the given indexes, relying on the rule above that the
            // real index defaults to the id; the looked-up real indexes are only logged.
            data[off++] = (byte) gkmKeyIndex;
            //袋装密钥索引
            data[off++] = 0x0D;
            data[off++] = 0x00;
            data[off++] = 0x01;
            data[off++] = (byte) bseedKeyIndex;
            //描述密钥索引
            data[off++] = 0x0E;
            data[off++] = 0x00;
            data[off++] = 0x01;
            // realIdx is sent as one byte, so sessionKeyIndex must be 63 or less for the slot to
            // fit.
            data[off++] = (byte) realIdx;
            //初始填充数据
            data[off++] = 0x0A;
            data[off++] = 0x00;
            data[off++] = 0x08;
            System.arraycopy(iv, 0, data, off, 8);
            off += 8;
            //CSN 和 CAN
            data[off++] = 0x0F;
            data[off++] = 0x00;
            data[off++] = 0x10;
            //CSN
            System.arraycopy(csn, 0, data, off, 8);
            off += 8;
            //can
            System.arraycopy(can, 0, data, off, 8);
            off += 8;
            //trnCrn
            data[off++] = 0x10;
            data[off++] = 0x00;
            data[off++] = 0x10;
            System.arraycopy(trnCrn, 0, data, off, 16);
            off += 16;
            //加密模式
            data[off++] = 0x11;
            data[off++] = 0x00;
            data[off++] = 0x01;
            data[off++] = (byte) cipherMode;
            //计算模式
            data[off++] = 0x12;
            data[off++] = 0x00;
            data[off++] = 0x01;
            data[off++] = (byte) calcMode;

            LogUtils.debug("generateSessionKey Len:{} data:{}", off, ByteUtils.byteArray2HexString(Arrays.copyOf(data, off)));
            int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], NETS_MODE, NETS_WRITE_SESSION,
                    off, data, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
            // On success the session record is passed to addKey again, now carrying the slot index
            // set above; any non-zero driver result becomes -1.
            if (result == 0) {
                dbUtils.addKey(sessionKeyBean);
                dbUtils.close();
                return 0;
            } else {
                dbUtils.close();
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        if (dbUtils != null) {
            dbUtils.close();
        }
        return -1;
    }
}
