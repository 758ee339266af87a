/*
 * The dot-matrix fonts of a print item: one for ASCII characters, one for Chinese characters.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public class FontEntity {

    private final DotMatrixFontEnum ascFont;
    private final DotMatrixFontEnum font;

    public FontEntity(DotMatrixFontEnum ascFont, DotMatrixFontEnum font) {
        this.ascFont = ascFont;
        this.font = font;
    }

    public DotMatrixFontEnum getAscFont() {
        return ascFont;
    }

    public DotMatrixFontEnum getFont() {
        return font;
    }
}
