/*
 * The terminal's dot-matrix fonts with their cell size in pixels. ordinal() is the font's id in
 * the renderer, so the declaration order follows the renderer's table: the ASCII fonts first, then
 * the simplified Chinese fonts, then, after CH_SONG_20X20, the traditional ones drawn by
 * drawdottextblod_TW.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public enum DotMatrixFontEnum {
    ASC_SONG_8X16(8, 16),
    ASC_SONG_12X24(12, 24),
    CH_SONG_16X16(16, 16),
    CH_SONG_20X20(20, 20),
    TW_MING_16X16(16, 16),
    TW_MING_24X24(24, 24);

    private final int width;
    private final int height;

    DotMatrixFontEnum(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
