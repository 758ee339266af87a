/*
 * Stand-in for the result holder of the terminal's barcode decoding engine: Decoder.RunDecodeImage
 * fills it with the bytes of the code found (length 0 when none).
 */
package com.srt.decoder;

public class DecodeResult {

    public int length;
    public byte[] byteBarcodeData = new byte[0];
}
