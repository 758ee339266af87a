/*
 * Helpers for the pinpad implementation: mapping a key index to the slot that separates single-
 * from double-length keys and back, turning keypad codes into bytes, probing firmware for
 * newer-interface support, and splitting a tag-length-value response into hex strings.
 * getRealIndex and getKeyLengthByRealIndex invert each other only while the slot ranges set by the
 * constants do not overlap.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import android.os.Build;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PinPadUtils {
    public static final int KEY_LENGTH_SINGLE = 0;
    public static final int KEY_LENGTH_DOUBLE = 1;
    public static final int KEY_TYPE_MKEY = 0;
    public static final int KEY_TYPE_WKEY = 1;

    public static final int MKEY_INDEX_SINGLE_HEAD = 0;
    private static final int MKEY_EXTERNAL_MAX_INDEX_NEW = 100;
    private static final int MKEY_EXTERNAL_MAX_INDEX_OLD = 20;
    /**
     * Evaluated once, when the class loads, and that evaluation calls the firmware through
     * isSupportNewInterface. The result is 100 on N3 or newer firmware, otherwise 20.
     */
    public static final int MKEY_EXTERNAL_MAX_INDEX = !isSupportNewInterface() ? MKEY_EXTERNAL_MAX_INDEX_OLD : MKEY_EXTERNAL_MAX_INDEX_NEW;
    public static final int MKEY_INDEX_SINGLE_END = 101;
    /**
     * Double-length master keys start at 102, one past the single range 0–101. So
     * getRealIndex(MKEY, DOUBLE, 0) gives 102, and any slot at or above 102 reads back as double.
     */
    public static final int MKEY_INDEX_DOUBLE_HEAD = (MKEY_INDEX_SINGLE_END + 1);
    public static final int MKEY_INDEX_DOUBLE_END = 203;

    public static final int WKEY_INDEX_SINGLE_HEAD = 0;
    public static final int WKEY_INDEX_SINGLE_END = 127;
    public static final int WKEY_INDEX_DOUBLE_HEAD = 0x80;
    /**
     * 2 * 127 + 1 = 255, so double-length working keys occupy 0x80–0xFF, directly after the single
     * range 0–127.
     */
    public static final int WKEY_INDEX_DOUBLE_END = (2 * WKEY_INDEX_SINGLE_END + 1);

    public static final int WKEY_INDEX_TMP = WKEY_INDEX_SINGLE_END;
    public static final int PLAINKEY_INDEX_OFFSET = 80;
    public static final int EACH_WKEY_BLOCK_OF_MKEY = 4;

    /**
     * The TAK, TPK, TDK and TEK offsets come to 0, 1, 2 and 3, one per position of
     * EACH_WKEY_BLOCK_OF_MKEY (4).
     */
    public static final int TPK_INDEX_OFFSET = 1;
    public static final int TDK_INDEX_OFFSET = TPK_INDEX_OFFSET + 1;
    public static final int TAK_INDEX_OFFSET = TPK_INDEX_OFFSET - 1;
    public static final int TEK_INDEX_OFFSET = TPK_INDEX_OFFSET + 2;

    /**
     * Only double-length keys are shifted, and the index is not range-checked. For example,
     * double-length working key 5 gives 128 + 5 = 133, and double-length master key 5 gives 102 +
     * 5 = 107.
     */
    static int getRealIndex (int kType, int kLength, int index) {
        int realIndex = index;

        if (kType == KEY_TYPE_MKEY) {
            if (kLength == KEY_LENGTH_DOUBLE) {
                realIndex = MKEY_INDEX_DOUBLE_HEAD + index;
            }
        } else {
            if (kLength == KEY_LENGTH_DOUBLE) {
                realIndex = WKEY_INDEX_DOUBLE_HEAD + index;
            }
        }
        LogUtils.debug("getRealIndex keyType is {},keyLength is {},in index = {},out index = {}",
                        (kType == KEY_TYPE_MKEY ? "mkey" : "wkey"),
                        (kLength == KEY_LENGTH_SINGLE ? "DES" : "3DES"),
                        index, realIndex);
        return  realIndex;
    }

    /**
     * Inverts getRealIndex by threshold alone. A master slot of 107 is ≥ 102, so double; a working
     * slot of 127 is < 128, so single. A single-length index passed in at or above the threshold
     * would read back as double.
     */
    static int getKeyLengthByRealIndex (int kType, int rIndex) {
        LogUtils.debug("getKeyLength keyType is {},in realIndex = {}", (kType == KEY_TYPE_MKEY ? "mkey" : "wkey"), rIndex);
        if (kType == KEY_TYPE_MKEY) {
            if (rIndex >= MKEY_INDEX_DOUBLE_HEAD) {
                return KEY_LENGTH_DOUBLE;
            }
        } else {
            if (rIndex >= WKEY_INDEX_DOUBLE_HEAD) {
                return KEY_LENGTH_DOUBLE;
            }
        }
        LogUtils.debug("getKeyLength keyType is {},in realIndex = {}", (kType == KEY_TYPE_MKEY ? "mkey" : "wkey"), rIndex);
        return  KEY_LENGTH_SINGLE;
    }

    /**
     * Codes 1–9 become 0x31–0x39 by adding 0x30, so 5 gives 0x35. Code 11 gives 0x30, the value
     * that formula would give for 0. Any unlisted code, 0 included, returns 0.
     */
    public static byte keyCodeConvert (int keyCode) {
        byte keyByte = 0;

        switch (keyCode)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                keyByte = (byte) (keyCode + 0x30);
                break;
            case 15:
                keyByte = 0x0D;
                break;
            case 13:
                keyByte = 0x18;
                break;
            case 11:
                keyByte = 0x30;
                break;
            case 10:
                keyByte = 0x2a;
                break;
            case 14:
                keyByte = (byte) 0xFE;
                break;
            case 12:
                keyByte = 0x23;
                break;
        }

        return keyByte;
    }

    public static boolean isSupportNewInterface() {
        byte []tmp =  new byte[64];
        boolean isSupport = true;

        if (Build.MODEL.equalsIgnoreCase("N3")) {
            return isSupport;
        }

        // Asks for the firmware version with selector 2; a nonzero status means no support. Bytes
        // 8–13 must parse to at least 170306; an older version format without digits there means
        // no support.
        if (Ddi.ddi_sys_get_firmwarever(tmp, (short) 2) == 0) {
            //k21 core ver is from 8-13, new protocol yymmdd
            byte [] k21CoreVer = new byte[17];
            System.arraycopy(tmp,0,k21CoreVer,0,17);
            try {
                if(Integer.parseInt(new String(Arrays.copyOfRange(k21CoreVer, 8, 14))) < 170306) {
                    isSupport =  false;
                }
            } catch (NumberFormatException e) {
                isSupport = false;
            }
        }else{
            isSupport = false;
        }
        return isSupport;
    }

    /**
     * Reads records of a 1-byte tag, a 2-byte length and that many value bytes, and maps each tag
     * to its value as hex. A repeated tag keeps its last value. A zero length stops parsing at the
     * next byte, a truncated last record is dropped, and input over 1024 bytes overflows rxBuffer.
     */
    static Map<Byte, String> parseDealCmdTlvData(byte[] output) {
        ByteBuffer rxBuffer = ByteBuffer.allocate(1024);
        Map<Byte, String> parseMap = new HashMap<>();
        byte[] tag = new byte[1];
        byte[] len = new byte[4];
        byte[] val = null;
        int index = 0;
        int valueLen = 0;
        int process = 0;

        rxBuffer.put(output);
        ((Buffer) rxBuffer).flip();
        while (rxBuffer.hasRemaining()) {
            byte current = rxBuffer.get();
            switch (process) {
                case 0: // get Tag
                    tag[index] = current;
                    process++;
                    index = 0;
                    break;

                case 1: // get Length
                    len[index++] = current;
                    if (index >= 2) {
                        index = 0;
                        process++;
                        valueLen = ByteUtils.byte2int(len[0], len[1]);
                        LogUtils.debug("rxLen = {}",valueLen);
                        val = new byte[valueLen];
                    }
                    break;

                case 2: // get Value
                    if (val == null || val.length == 0) {
                        LogUtils.debug("value is null");
                        return parseMap;
                    }
                    val[index++] = current;
                    if (index >= valueLen) {
                        index = 0;
                        process = 0;
                        valueLen = 0;
                        String value = ByteUtils.byteArray2HexString(val);
                        parseMap.put(Byte.valueOf(tag[0]), value);
                    }
                    break;
            }
        }
        return parseMap;
    }
}
