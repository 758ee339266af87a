/*
 * Barcode scanning: live scans through the camera decode service, and decoding of still images
 * handed in by the caller.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import java.util.Set;

public interface Scanner {

    /** Binds the camera decode service (or configures it when bound); the result goes to onInitResult. */
    void initScanner(ScannerCfgEntity scannerCfg, OnScannerListener listener);

    /**
     * Starts a camera scan that ends after timeout seconds; codes go to onScannerResult. Returns 0
     * when started, -1 when the scanner is not initialised, -2 for bad arguments.
     */
    int startScan(int timeout, OnScannerListener listener);

    /** Stops the scan and unbinds the service. */
    void stopScan();

    /** The text of the barcode in a grey image of the given size, or null when none is found. */
    String decode(byte[] imageData, int imageWidth, int imageHeight);

    /** As decode, looking only for the given symbologies. */
    String decode(Set<SymbolEnum> symbolSet, byte[] imageData, int imageWidth, int imageHeight);

    /** Releases the still-image decoder. */
    void closeDecoder();
}
