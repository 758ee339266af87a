/*
 * Barcode symbologies. getValue() is the key of the symbology in the camera decode service's
 * Bundle; ordinal() is the symbology's id in the barcode engine, so the declaration order follows
 * the engine's id table.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

public enum SymbolEnum {
    EAN8("ean8"),
    UPCE0("upce0"),
    UPCE1("upce1"),
    UPCA("upca"),
    EAN13("ean13"),
    COMPOSITE("composite"),
    RSS("rss"),
    CODABAR("codabar"),
    CODE39("code39"),
    CODE93("code93"),
    CODE128("code128"),
    PDF417("pdf417"),
    QR("qr"),
    DATAMATRIX("datamatrix");

    private final String value;

    SymbolEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
