/*
 * Sends pinpad commands through one native entry point,
 * Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal, and picks the operation by its second argument:
 * 0 for the version, and 3 to 8 for the request and response steps below. Request methods give the
 * native side a fresh 4096-byte buffer and a one-element length array, then copy out only the
 * bytes it reported. Response methods pass input only and return the native code. A nonzero native
 * result always means failure, which is logged and turned into null or that code. The class keeps
 * no state between calls, so any order among the steps is enforced by the native side, not here.
 */
package com.dorvovan.libtr34;

import android.util.Log;

import java.util.Arrays;

public class Tr34Process {

    private static final String TAG = "tr34Process";
    /**
     * Capacity of every output buffer handed to the native call, 4096 bytes; the native side is
     * told this size through the last argument.
     */
    private static final int TR34_MAX_OUT_DATA = 1024 * 4;

    /**
     * Logs the first len bytes of buf as two uppercase hex digits each, e.g. byte -81 (0xAF)
     * becomes "AF". len must not exceed buf.length, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void tr34HexPrint(String tag, String prompt, int len, byte[] buf) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            // The mask is needed because >> sign-extends negative bytes: -81 >> 4 is -6, and -6 &
            // 0xF gives 10, the digit 'a'.
            stringBuilder.append(Character.forDigit((buf[i] >> 4) & 0xF, 16));
            stringBuilder.append(Character.forDigit((buf[i] & 0xF), 16));
        }
        Log.i(tag, prompt + "[" + len + "] - " + stringBuilder.toString().toUpperCase());
    }

    /**
     * Command 0 with no input; the reply bytes are decoded with the platform default charset.
     * Returns null when the native code is nonzero.
     */
    public static String tr34GetVerion() {
        int[] outLen = new int[1];
        byte[] outData = new byte[TR34_MAX_OUT_DATA];

        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(
                0,
                0,
                0,
                null,
                outLen,
                outData, outData.length);
        if (ret != 0) {
            Log.e(TAG, "tr34 Get Verion Error, ret: " + ret);
            return null;
        }
        // Only the outLen[0] bytes the native call reported are used, not the whole 4096-byte
        // buffer.
        String version = new String(Arrays.copyOfRange(outData, 0, outLen[0]));
        Log.i(TAG, "Get Verion Success, Version: " + version);
        return version;
    }

    /**
     * Command 3 with no input; returns a trimmed copy of the reply, so callers never see the
     * 4096-byte buffer's unused tail.
     */
    public static byte[] tr34BindRequest() {
        int[] outLen = new int[1];
        byte[] outData = new byte[TR34_MAX_OUT_DATA];

        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(
                0,
                3,
                0,
                null,
                outLen,
                outData, outData.length);
        if (ret != 0) {
            Log.e(TAG, "tr34 Bind Request Error, ret: " + ret);
            return null;
        }
        tr34HexPrint(TAG, "Bind Request Data", outLen[0], outData);
        return Arrays.copyOfRange(outData, 0, outLen[0]);
    }

    /**
     * Command 4 sends inData and expects no reply, so the length array and output buffer are null
     * with capacity 0. inData must be non-null because its length is read first. Returns 0 on
     * success, otherwise the native code unchanged.
     */
    public static int tr34BindResponse(byte[] inData) {

        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(
                0,
                4,
                inData.length,
                inData,
                null,
                null, 0);
        if (ret != 0) {
            Log.e(TAG, "tr34 Bind Response Error, ret: " + ret);
            return ret;
        }
        return 0;
    }

    public static byte[] tr34UbindRequest(int randomLen) {
        int[] outLen = new int[1];
        byte[] outData = new byte[TR34_MAX_OUT_DATA];
        byte[] inData = new byte[1];

        // 0..127 is exactly what a signed byte holds; 128 would be stored as -128.
        if (randomLen < 0 || randomLen > 127) {
            Log.e(TAG, "tr34 Ubind Request Random Length Error, randomLen: " + randomLen);
            return null;
        }

        // The whole input to command 5 is this single length byte.
        inData[0] = (byte) randomLen;
        Log.i(TAG, "tr34 Ubind Request Random Length, randomLen: " + inData[0]);
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(
                0,
                5,
                inData.length,
                inData,
                outLen,
                outData, outData.length
        );
        if (ret != 0) {
            Log.e(TAG, "tr34 Ubind Request Error, ret: " + ret);
            return null;
        }
        tr34HexPrint(TAG, "Ubind Request Data", outLen[0], outData);
        return Arrays.copyOfRange(outData, 0, outLen[0]);
    }

    /**
     * Command 6 has the same shape as tr34BindResponse: input only, native code returned as is.
     */
    public static int tr34UbindResponse(byte[] inData) {

        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(
                0,
                6,
                inData.length,
                inData,
                null,
                null, 0);
        if (ret != 0) {
            Log.e(TAG, "tr34 Ubind Response Error, ret: " + ret);
            return ret;
        }
        return 0;
    }

    /**
     * Command 7; like tr34UbindRequest, the one input byte is randomLen, checked to 0..127 so the
     * cast cannot wrap.
     */
    public static byte[] tr34KeyToken2PassRequest(int randomLen) {
        int[] outLen = new int[1];
        byte[] outData = new byte[TR34_MAX_OUT_DATA];
        byte[] inData = new byte[1];

        if (randomLen < 0 || randomLen > 127) {
            Log.e(TAG, "tr34 Key Token 2Pass Request Random Length Error, randomLen: " + randomLen);
            return null;
        }

        inData[0] = (byte) randomLen;
        Log.i(TAG, "tr34 Key Token 2Pass Request Random Length, randomLen: " + inData[0]);
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(
                0,
                7,
                inData.length,
                inData,
                outLen,
                outData, outData.length
        );
        if (ret != 0) {
            Log.e(TAG, "tr34 Key Token 2Pass Request Error, ret: " + ret);
            return null;
        }
        tr34HexPrint(TAG, "tr34 Key Token 2Pass Request Data", outLen[0], outData);
        return Arrays.copyOfRange(outData, 0, outLen[0]);
    }

    /**
     * Writes each int in values as four big-endian bytes starting at offset, e.g. 0x01020304
     * becomes 01 02 03 04. An empty values array throws IllegalArgumentException.
     */
    private static void tr34U32ToU8(byte[] buffer, int[] values, int offset) {
        if (buffer.length < values.length * 4) {
            throw new IllegalArgumentException("Byte array length must be at least " + values.length * 4);
        }

        if (values.length < 1) {
            throw new IllegalArgumentException("Length array must contain at least one element");
        }

        for (int i = 0; i < values.length; i++) {
            buffer[i * 4 + offset] = (byte) (values[i] >> 24);
            buffer[i * 4 + offset + 1] = (byte) (values[i] >> 16);
            buffer[i * 4 + offset + 2] = (byte) (values[i] >> 8);
            buffer[i * 4 + offset + 3] = (byte) (values[i]);
        }
    }

    /**
     * Builds the command 8 payload: a 4-byte count of key ids, each key id as 4 bytes, then
     * inData. For keyid {1, 2} and 3 data bytes the buffer is 15 bytes: 00000002 00000001 00000002
     * followed by the data.
     */
    private static byte[] tr34WapperKeyTokenResponse(int[] keyid, byte[] inData) {
        byte[] buffer = new byte[4 + keyid.length * 4 + inData.length];

        int[] count = new int[1];
        count[0] = keyid.length;

        // The count is wrapped in a one-element array because tr34U32ToU8 only takes arrays.
        tr34U32ToU8(buffer, count, 0);
        tr34U32ToU8(buffer, keyid, 4);
        System.arraycopy(inData, 0, buffer, 4 + keyid.length * 4, inData.length);
        return buffer;
    }

    /**
     * Command 8: prefixes inData with the key id header, logs the full payload, and returns the
     * trimmed reply or null on a nonzero native code. keyid and inData must be non-null.
     */
    public static byte[] tr34KeyToken2PassResponse(int[] keyid, byte[] inData) {

        int[] outLen = new int[1];
        byte[] outData = new byte[TR34_MAX_OUT_DATA];
        byte[] payload = tr34WapperKeyTokenResponse(keyid, inData);

        tr34HexPrint(TAG, "tr34 Key Token 2Pass Response In Data", payload.length, payload);

        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(
                0,
                8,
                payload.length,
                payload,
                outLen,
                outData, outData.length
        );
        if (ret != 0) {
            Log.e(TAG, "tr34 Key Token 2Pass Response Error, ret: " + ret);
            return null;
        }
        tr34HexPrint(TAG, "tr34 Key Token 2Pass Response Out Data", outLen[0], outData);
        return Arrays.copyOfRange(outData, 0, outLen[0]);
    }
}
