/*
 * Wraps the native Decoder engine as an ImageDecoder that decodes one still frame at a time. The
 * constructor starts the engine for one fixed image size and throws if the engine refuses. open
 * then picks the enabled symbologies and search limits, decode runs on each frame, and close
 * disconnects the engine. Calls are expected in that order, and every decode reuses one
 * DecodeResult owned by this object.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.srt.decoder.DecodeResult;
import com.srt.decoder.Decoder;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

class NtjDecoder implements ImageDecoder {

    /**
     * Reused by every decode call; the engine overwrites it, so its contents only hold until the
     * next decode.
     */
    private DecodeResult mDecodeResult;
    // 是否包含纽特捷硬件解码
    private boolean isNtjHardwareDecoder;
    // 纽特捷对象
    private Decoder mDecoder;


    NtjDecoder(int imageWidth, int imageHeight) {
        mDecodeResult = new DecodeResult();

        mDecoder = new Decoder();
        // Code 1 sets the hardware flag and then falls through to the break of code 2. Any other
        // code releases the engine and throws, so a constructor that returns always leaves a
        // connected engine.
        int runCode = mDecoder.InitDecoderEngine(imageWidth, imageHeight);
        LogUtils.info("初始化纽特捷返回{}", runCode);
        switch (runCode) {
            case 1:
                isNtjHardwareDecoder = true;
            case 2:
                // do nothing
                break;
            default:
                mDecoder.disconnectFromDecoder();
                throw new UnsupportedOperationException();
        }

    }

    @Override
    public void open(Set<SymbolEnum> enableSymbols) {
        mDecoder.setDecodeSearchLimit(200);
        mDecoder.setDecodeAttemptLimit(400);
        if (enableSymbols != null) {
            // Every symbology is switched off first so that only the requested ones end up on;
            // each enum's ordinal is the id sent to the engine.
            EnumSet<SymbolEnum> symbolEnums = EnumSet.allOf(SymbolEnum.class);
            LogUtils.info("设置码制 {}", enableSymbols);
            for (SymbolEnum symbolEnum : symbolEnums) {
                mDecoder.disableSymbology(symbolEnum.ordinal());
            }
            for (SymbolEnum symbolEnum : enableSymbols) {
                mDecoder.enableSymbology(symbolEnum.ordinal());
            }
        } else {
            // 默认机制
            mDecoder.enableSymbology(SymbolEnum.EAN8.ordinal());
            // Unlike the branch above, nothing is disabled first here; this fixed list is only
            // switched on.
            mDecoder.enableSymbology(SymbolEnum.UPCE0.ordinal());
            mDecoder.enableSymbology(SymbolEnum.UPCE1.ordinal());
            mDecoder.enableSymbology(SymbolEnum.UPCA.ordinal());
            mDecoder.enableSymbology(SymbolEnum.EAN13.ordinal());
            mDecoder.enableSymbology(SymbolEnum.COMPOSITE.ordinal());
            mDecoder.enableSymbology(SymbolEnum.RSS.ordinal());

            mDecoder.enableSymbology(SymbolEnum.CODABAR.ordinal());
            mDecoder.enableSymbology(SymbolEnum.CODE39.ordinal());
            mDecoder.enableSymbology(SymbolEnum.CODE93.ordinal());
            mDecoder.enableSymbology(SymbolEnum.CODE128.ordinal());
            mDecoder.enableSymbology(SymbolEnum.PDF417.ordinal());
            mDecoder.enableSymbology(SymbolEnum.QR.ordinal());
            mDecoder.enableSymbology(SymbolEnum.DATAMATRIX.ordinal());
        }
    }

    @Override
    public String decode(byte[] data, int imageWidth, int imageHeight) {
        mDecoder.RunDecodeImage(data, mDecodeResult, imageWidth, imageHeight);
        // A positive length means a barcode was read. Only the first length bytes are copied and
        // returned as hex, so bytes 0x41 0x42 give "4142" and text conversion is left to the
        // caller. With no barcode the method returns null.
        if (mDecodeResult.length > 0) {
            byte[] array = Arrays.copyOfRange(mDecodeResult.byteBarcodeData, 0, mDecodeResult.length);
            return ByteUtils.byteArray2HexString(array);
        }
        return null;
    }

    @Override
    public void close() {
        mDecoder.disconnectFromDecoder();
    }
}
