/*
 * A decoder of still images: opened with the symbologies to look for, then run on each image,
 * then closed.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import java.util.Set;

interface ImageDecoder {

    /** Enables the given symbologies, or the decoder's default list when the set is null. */
    void open(Set<SymbolEnum> enableSymbols);

    /** The hex of the barcode's bytes, or null when none is found. */
    String decode(byte[] data, int imageWidth, int imageHeight);

    void close();
}
