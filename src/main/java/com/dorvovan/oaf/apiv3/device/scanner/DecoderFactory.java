/*
 * Makes the still-image decoder for one image size. The barcode engine (NtjDecoder) is the only
 * decoder there is; when it refuses the size its UnsupportedOperationException reaches the caller.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

class DecoderFactory {

    static ImageDecoder get(int imageWidth, int imageHeight) {
        return new NtjDecoder(imageWidth, imageHeight);
    }
}
