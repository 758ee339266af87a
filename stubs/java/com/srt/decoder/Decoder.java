/*
 * Stand-in for the terminal's barcode decoding engine (a native library, hardware-assisted on
 * some terminals). It hands decoding on to ZXing: an image is a grey (luminance) buffer of
 * width x height bytes, row by row, and the symbologies are switched on and off by the engine's
 * ids: 0 EAN-8, 1 UPC-E0, 2 UPC-E1, 3 UPC-A, 4 EAN-13, 5 composite, 6 GS1 DataBar (RSS),
 * 7 Codabar, 8 Code 39, 9 Code 93, 10 Code 128, 11 PDF417, 12 QR, 13 Data Matrix. ZXing reads no
 * composite component, so id 5 finds nothing of its own. This engine decodes in software.
 */
package com.srt.decoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class Decoder {

    /** The ZXing formats of each engine id, in id order. */
    private static final BarcodeFormat[][] FORMATS = {
            {BarcodeFormat.EAN_8},
            {BarcodeFormat.UPC_E},
            {BarcodeFormat.UPC_E},
            {BarcodeFormat.UPC_A},
            {BarcodeFormat.EAN_13},
            {},
            {BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED},
            {BarcodeFormat.CODABAR},
            {BarcodeFormat.CODE_39},
            {BarcodeFormat.CODE_93},
            {BarcodeFormat.CODE_128},
            {BarcodeFormat.PDF_417},
            {BarcodeFormat.QR_CODE},
            {BarcodeFormat.DATA_MATRIX},
    };

    private static final int SOFTWARE_ENGINE = 2;

    private final boolean[] enabled = new boolean[FORMATS.length];
    private int width;
    private int height;
    private boolean connected;

    /** Starts the engine for images of this size: 2 (software engine), or -1 for a bad size. */
    public int InitDecoderEngine(int width, int height) {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        this.width = width;
        this.height = height;
        connected = true;
        return SOFTWARE_ENGINE;
    }

    public void disconnectFromDecoder() {
        connected = false;
    }

    /** ZXing searches the whole image and has no such limit: nothing to set. */
    public void setDecodeSearchLimit(int limit) {
    }

    /** ZXing tries every row it needs and has no such limit: nothing to set. */
    public void setDecodeAttemptLimit(int limit) {
    }

    public void enableSymbology(int id) {
        if (id >= 0 && id < enabled.length) {
            enabled[id] = true;
        }
    }

    public void disableSymbology(int id) {
        if (id >= 0 && id < enabled.length) {
            enabled[id] = false;
        }
    }

    /**
     * Looks for one code of an enabled symbology in the image and puts its bytes (the text in
     * UTF-8) into result. Returns the number of codes found (0 or 1), or -1 when the engine is not
     * started for this image size.
     */
    public int RunDecodeImage(byte[] image, DecodeResult result, int width, int height) {
        result.length = 0;
        if (!connected || width != this.width || height != this.height || image == null
                || image.length < width * height) {
            return -1;
        }
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (int id = 0; id < enabled.length; id++) {
            if (enabled[id]) {
                formats.addAll(Arrays.asList(FORMATS[id]));
            }
        }
        if (formats.isEmpty()) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(image, width, height, 0, 0, width, height, false);
        try {
            Result code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            byte[] data = code.getText().getBytes(StandardCharsets.UTF_8);
            result.byteBarcodeData = data;
            result.length = data.length;
            return 1;
        } catch (ReaderException e) {
            return 0;
        }
    }
}
