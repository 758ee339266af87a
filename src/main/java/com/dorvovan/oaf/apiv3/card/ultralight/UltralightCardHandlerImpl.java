/*
 * Wraps the native card library's Ultralight routines behind the UltralightCardHandler interface
 * and turns each native status into a Java result. Every method gets the CardsJni singleton,
 * passes in an output buffer it has allocated, and treats a native return of exactly 1 as success.
 * Any other value, a thrown Exception or an UnsatisfiedLinkError yields null or -1. Int-returning
 * methods give 0 on success, -1 on native failure, and -2 where the local argument checks reject
 * the input. The class holds no fields, so on the Java side each call stands alone; exchangeCmd
 * differs by having no try block and by reading success from a positive length.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libcards.CardsJni;

public class UltralightCardHandlerImpl implements UltralightCardHandler {


    /**
     * Package-private, so only code in this package can create the handler.
     */
    UltralightCardHandlerImpl(Context context) {

    }

    @Override
    public byte[] getCardVersion() {
        LogUtils.debug("getCardVersion--");
        byte[] outData;
        try {
            // The 256-byte buffer is filled natively, and the true length comes back in outLen[0];
            // the second element of outLen is never read.
            byte[] out = new byte[256];
            int outLen[] = new int[2];
            int ret = CardsJni.getInstance().sdkRFMFUltralightGetVesion(out, outLen);
            LogUtils.debug("sdkRFMFUltralightGetVesion ret:{} outLen:{}", ret, outLen[0]);
            // The copy trims the buffer to the reported length, so outLen[0] of 8 yields an 8-byte
            // array; a length above 256 makes arraycopy throw, which the catch turns into null.
            if (ret == 1) {
                outData = new byte[outLen[0]];
                System.arraycopy(out, 0, outData, 0, outLen[0]);
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("getCardVersion error", e);
            return null;
        }
        return null;
    }

    @Override
    public int authorityForUltralightC(byte[] pwdData) {
        LogUtils.debug("authorityForUltralightC--");
        try {
            int ret;
            // The native status is collapsed to 0 or -1, so the caller cannot see the native code;
            // it appears only in the debug log.
            if ((ret = CardsJni.getInstance().sdkRFMFUltralightCPWDAuth(pwdData)) == 1) {
                LogUtils.debug("sdkRFMFUltralightCPWDAuth ret:{}", ret);
                return 0;
            } else {
                LogUtils.debug("sdkRFMFUltralightCPWDAuth ret:{}", ret);
                return -1;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("authorityForUltralightC error", e);
            return -1;
        }
    }

    @Override
    public byte[] authorityForUltralightEV1(byte[] pwdData) {
        LogUtils.debug("authorityForUltralightEV1--");
        try {
            // On success the native call fills this 2-byte buffer, and it is returned as is,
            // without trimming.
            byte[] out = new byte[2];
            int ret = CardsJni.getInstance().sdkRFMFUltralightEV1PWDAuth(pwdData, out);
            LogUtils.debug("sdkRFMFUltralightEV1PWDAuth ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(out));
            if (ret == 1) {
                return out;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("authorityForUltralightEV1 error", e);
            return null;
        }
        return null;
    }

    @Override
    public byte[] read(byte address) {
        LogUtils.debug("read--address:{}", address);
        byte[] outData;
        try {
            // The buffer is always 16 bytes, whatever the card returns; the byte address is
            // widened to char, so a negative byte such as -1 reaches the native call as 0xFFFF.
            outData = new byte[16];
            int ret = CardsJni.getInstance().sdkRFMFUltralightRead((char) address, outData);
            LogUtils.debug("sdkRFMFUltralightRead ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("read error", e);
            return null;
        }
        return null;
    }

    @Override
    public byte[] fastRead(byte startAddress, byte endAddress) {
        LogUtils.debug("fastRead--startAddress:{} endAddress:{}", startAddress, endAddress);
        byte[] outData;
        try {
            // Because endAddress must be at least startAddress and startAddress is non-negative,
            // endAddress is also non-negative after this check.
            if (startAddress < 0 || endAddress < startAddress) {
                LogUtils.error("parameters invalid");
                return null;
            }
            // Four bytes per page, both ends included: start 4 and end 7 give 16 bytes.
            outData = new byte[(endAddress - startAddress + 1) * 4];
            int ret = CardsJni.getInstance().sdkRFMFUltralightFastRead((char) startAddress, (char) endAddress, outData);
            LogUtils.debug("sdkRFMFUltralightFastRead ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("fastRead error", e);
            return null;
        }
        return null;
    }

    @Override
    public int write(byte address, byte[] writeData) {
        LogUtils.debug("write--address:{}", address);
        try {
            // -2 marks rejected arguments apart from the -1 of a native failure; only emptiness is
            // checked, not the length of writeData.
            if (address < 0 || writeData == null || writeData.length == 0) {
                LogUtils.error("parameters invalid");
                return -2;
            }
            int ret;
            if ((ret = CardsJni.getInstance().sdkRFMFUltralightWrite((char) address, writeData)) == 1) {
                LogUtils.debug("sdkRFMFUltralightWrite ret:{}", ret);
                return 0;
            } else {
                LogUtils.debug("sdkRFMFUltralightWrite ret:{}", ret);
                return -1;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("write error", e);
            return -1;
        }
    }

    @Override
    public int writeWithCompatibility(byte address, byte[] writeData) {
        LogUtils.debug("writeWithCompatibility--address:{}", address);
        try {
            if (address < 0 || writeData == null || writeData.length == 0) {
                LogUtils.error("parameters invalid");
                return -2;
            }
            int ret;
            // Same argument checks and the same 0 / -1 / -2 mapping as write, routed to the native
            // compatibility-write routine instead.
            if ((ret = CardsJni.getInstance().sdkRFMFUltralightCompatibilityWrite((char) address, writeData)) == 1) {
                LogUtils.debug("sdkRFMFUltralightCompatibilityWrite ret:{}", ret);
                return 0;
            } else {
                LogUtils.debug("sdkRFMFUltralightCompatibilityWrite ret:{}", ret);
                return -1;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("writeWithCompatibility error", e);
            return -1;
        }
    }

    @Override
    public byte[] readCNT(byte address) {
        LogUtils.debug("readCNT--address:{}", address);
        byte[] outData;
        try {
            // Always a 3-byte result on success.
            outData = new byte[3];
            int ret = CardsJni.getInstance().sdkRFMFUltralightReadCNT((char) address, outData);
            LogUtils.debug("sdkRFMFUltralightReadCNT ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("readCNT error", e);
            return null;
        }
        return null;
    }

    @Override
    public int increaseCNT(byte address, int value) {
        LogUtils.debug("increaseCNT--address:{} value:{}", address, value);
        try {
            // A negative value is rejected here before the native call, so the native routine only
            // ever receives a non-negative increment.
            if (address < 0 || value < 0) {
                LogUtils.error("parameters invalid");
                return -2;
            }
            int ret;
            if ((ret = CardsJni.getInstance().sdkRFMFUltralightIncrCNT((char) address, value)) == 1) {
                LogUtils.debug("sdkRFMFUltralightIncrCNT ret:{}", ret);
                return 0;
            } else {
                LogUtils.debug("sdkRFMFUltralightIncrCNT ret:{}", ret);
                return -1;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("increaseCNT error", e);
            return -1;
        }
    }

    @Override
    public byte[] readSIG() {
        LogUtils.debug("readSIG--");
        byte[] outData;
        try {
            // The full 32-byte buffer is returned on success, whatever length the native layer
            // writes into outLen, which is only logged.
            outData = new byte[32];
            // outLen is a one-element byte array filled by the native call, so any length it
            // reports is limited to the byte range.
            byte outLen[] = new byte[1];
            int ret;
            if ((ret = CardsJni.getInstance().sdkRFMFUltralightReadSig(outData, outLen)) == 1) {
                LogUtils.debug("sdkRFMFUltralightReadSig ret:{} outLen:{}", ret, outLen[0]);
                return outData;
            } else {
                LogUtils.debug("sdkRFMFUltralightReadSig ret:{} outLen:{}", ret, outLen[0]);
                return null;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("readSIG error", e);
            return null;
        }
    }

    @Override
    public byte[] checkTearingEvent(byte address) {
        LogUtils.debug("checkTearingEvent--");
        byte[] outData;
        try {
            // The native call reports its result in this single byte, which is returned as the
            // whole result.
            outData = new byte[1];
            int ret = CardsJni.getInstance().sdkRFMFUltralightCheckTearingEvent((char) address, outData);
            LogUtils.debug("sdkRFMFUltralightCheckTearingEvent ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("checkTearingEvent error", e);
            return null;
        }
        return null;
    }

    @Override
    public byte[] commandVCSL(byte[] IID, byte[] PCDCAPS) {
        LogUtils.debug("commandVCSL--");
        byte[] outData;
        try {
            // Both arrays must be non-null and non-empty; otherwise null is returned without any
            // native call, the same value a native failure gives.
            if (IID == null || PCDCAPS == null || IID.length == 0 || PCDCAPS.length == 0) {
                LogUtils.error("Parameters invalid");
                return null;
            }
            // Only one response byte is kept; on a non-1 status it is logged and discarded.
            outData = new byte[1];
            int ret;
            if ((ret = CardsJni.getInstance().sdkRFMFUltralightVCSL(IID, PCDCAPS, outData)) == 1) {
                LogUtils.debug("sdkRFMFUltralightVCSL ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
                return outData;
            } else {
                LogUtils.debug("sdkRFMFUltralightVCSL ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
                return null;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("commandVCSL error", e);
            return null;
        }
    }


    @Override
    public byte[] exchangeCmd(byte[] cmdData) {
        LogUtils.debug("exchangeCmd send:{}",ByteUtils.byteArray2HexString(cmdData));
        int ret;
        int wParamLen = 256;
        byte[] wParam = new byte[wParamLen];
        // The native call's return is the count of response bytes written into wParam, with
        // wParamLen giving the buffer's capacity.
        ret = CardsJni.getInstance().sdkRFCmdPassThrought(1, cmdData, cmdData.length, wParam, wParamLen);
        LogUtils.debug("exchangeCmd sdkRFCmdPassThrought ret:{} outLen:{}", ret);
        // A positive count is copied out, so ret of 10 gives the first 10 bytes of wParam; zero or
        // a negative status gives null, and a count above 256 makes arraycopy throw.
        if (ret > 0){
            byte[] data = new byte[ret];
            System.arraycopy(wParam, 0, data, 0, ret);
            LogUtils.debug("exchangeCmd receive:{}",ByteUtils.byteArray2HexString(data));
            return data;
        }
        return null;
    }
}
