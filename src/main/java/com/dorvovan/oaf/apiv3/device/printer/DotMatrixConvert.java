/*
 * Lays out print lines for dot-matrix fonts on a 384-pixel-wide bitmap. Sizes come from the ASCII
 * and Chinese DotMatrixFontEnum cells in the line's FontEntity, doubled by the zoom flags. Drawing
 * goes through Ddi_BT dot-matrix calls, chosen by the Chinese font's ordinal and the bold flag,
 * with text passed through ByteUtils.string2ASCIIByteArray. The Paint is used only for underlines.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface2.Ddi_BT;

class DotMatrixConvert implements Convert {
    private Ddi_BT ddiDotMatrix = new Ddi_BT();

    /**
     * The ASCII cell width is doubled when zoomX is set. The three helpers below apply the same
     * rule to the Chinese width and to both heights under zoomY.
     */
    private int getAscFontWidth(PrinterData printerData) {
        return printerData.getDotMatrixFont().getAscFont().getWidth()
                * (printerData.isZoomX() ? 2 : 1);
    }

    private int getChFontWidth(PrinterData printerData) {
        return printerData.getDotMatrixFont().getFont().getWidth()
                * (printerData.isZoomX() ? 2 : 1);
    }

    private int getAscFontHeight(PrinterData printerData) {
        return printerData.getDotMatrixFont().getAscFont().getHeight()
                * (printerData.isZoomY() ? 2 : 1);
    }

    private int getChFontHeight(PrinterData printerData) {
        return printerData.getDotMatrixFont().getFont().getHeight()
                * (printerData.isZoomY() ? 2 : 1);
    }

    /**
     * Widths are summed per char. With ASCII width 8 and Chinese width 16, "A中" measures 24, or 48
     * with zoomX.
     */
    @Override
    public int getTextWidth(Paint paint, PrinterData printerData, String text) {
        int len = 0;
        char[] chars = text.toCharArray();
        for (char chr : chars) {
            len += getFontWidth(paint, printerData, chr);
        }
        return len;
    }

    @Override
    public int getTextHeight(Paint paint, PrinterData printerData) {
        // The taller of the two fonts sets the line height, so mixed text fits. Heights 16 and 24
        // with zoomY give 48.
        return Math.max(getAscFontHeight(printerData),
                getChFontHeight(printerData));
    }

    @Override
    public int getFontWidth(Paint paint, PrinterData printerData, char chr) {
        // The same byte round-trip test as in the vector converter picks the ASCII cell for 0 to
        // 127 and for 0xFF80 to 0xFFFF.
        if ((char) (byte) chr == chr) {
            return getAscFontWidth(printerData);
        }
        return getChFontWidth(printerData);
    }

    @Override
    public void drawToBitmap(Bitmap bitmap, Canvas canvas, Paint paint,
                             int currentH, PrinterData printerData) {
        LogUtils.error("sdk_DotMatrixConvert drawToBitmap");

        int x = 0;
        // type 1: bitmap
        if (printerData.getType() == 1) {
            switch (printerData.getAlignType()) {
                case 0:
                    x = printerData.getMarginLeft();
                    break;
                case 1:
                    x = Math.max(0,
                            384 - printerData.getBitmap().getWidth());
                    break;
                case 2:
                    x = Math.max(0,
                            384 - printerData.getBitmap().getWidth()) / 2;
                    break;
            }
            canvas.drawBitmap(printerData.getBitmap(), x, currentH, null);
        } else {
            FontEntity dotMatrixFont = printerData.getDotMatrixFont();
            DotMatrixFontEnum ascFont = dotMatrixFont.getAscFont();
            DotMatrixFontEnum zhFont = dotMatrixFont.getFont();
            int w = printerData.isZoomX() ? 2 : 1;
            int h = printerData.isZoomY() ? 2 : 1;
            int bold = printerData.getIsBoldFont() ? 1 : 0;

            String text = printerData.getText();
            int textWidth = getTextWidth(paint, printerData, text);
            int textHeight = getTextHeight(paint, printerData);

            //set x
            switch (printerData.getAlignType()) {
                case 0:
                    x = printerData.getMarginLeft();
                    break;
                case 1:
                    x = Math.max(0, 384 - textWidth);
                    break;
                case 2:
                    x = Math.max(0, 384 - textWidth) / 2;
                    break;
            }
            // Chinese fonts ordered after CH_SONG_20X20 always use drawdottextblod_TW, which takes
            // the bold flag as an argument. Earlier fonts branch on bold instead. Every call
            // passes the Chinese font height, the ASCII font ordinal, and currentH as the top of
            // the line.
            if (zhFont.ordinal() > DotMatrixFontEnum.CH_SONG_20X20.ordinal()) {
                ddiDotMatrix.drawdottextblod_TW(bitmap, ByteUtils.string2ASCIIByteArray(text), zhFont.getHeight(), ascFont.ordinal(), x, currentH, w, h,
                        bold);
            } else {
                if (printerData.getIsBoldFont()) {
                    // If the bold entry point cannot be linked or found, the catch redraws the
                    // text with plain drawdottext, so the line still prints without bold.
                    try {
                        ddiDotMatrix.drawdottextblod(bitmap, ByteUtils.string2ASCIIByteArray(text), zhFont.getHeight(), ascFont.ordinal(), x, currentH, w, h,
                                bold);
                    } catch (UnsatisfiedLinkError | NoSuchMethodError e) {
                        ddiDotMatrix.drawdottext(bitmap, ByteUtils.string2ASCIIByteArray(text), zhFont.getHeight(), ascFont.ordinal(), x, currentH, w, h);
                    }
                } else {
                    ddiDotMatrix.drawdottext(bitmap, ByteUtils.string2ASCIIByteArray(text), zhFont.getHeight(), ascFont.ordinal(), x, currentH, w, h);
                }
            }

            // The underline sits at the bottom of the line and spans the left text's measured
            // width.
            if (printerData.isUnderline()) {
                canvas.drawLine(x, currentH + textHeight, x + textWidth, currentH
                        + textHeight, paint);
            }

            // Right-hand text gets x = max(0, 384 - width) and follows the same font and bold
            // routing. Return codes are only logged in this branch.
            text = printerData.getRightText();
            if (!TextUtils.isEmpty(text)) {
                textWidth = getTextWidth(paint, printerData, text);
                x = Math.max(0, 384 - textWidth);
                if (zhFont.ordinal() > DotMatrixFontEnum.CH_SONG_20X20.ordinal()) {
                    ddiDotMatrix.drawdottextblod_TW(bitmap, ByteUtils.string2ASCIIByteArray(text), zhFont.getHeight(), ascFont.ordinal(), x, currentH, w, h,
                            bold);
                } else {
                    if (printerData.getIsBoldFont()) {
                        try {
                            int ret = ddiDotMatrix.drawdottextblod(bitmap, ByteUtils.string2ASCIIByteArray(text), zhFont.getHeight(), ascFont.ordinal(), x,
                                    currentH, w, h, bold);
                            LogUtils.debug("drawdottextblod ret:{}", ret);
                        } catch (UnsatisfiedLinkError | NoSuchMethodError e) {
                            ddiDotMatrix.drawdottext(bitmap, ByteUtils.string2ASCIIByteArray(text), zhFont.getHeight(), ascFont.ordinal(), x, currentH, w, h);
                        }
                    } else {
                        int ret = ddiDotMatrix.drawdottext(bitmap, ByteUtils.string2ASCIIByteArray(text), zhFont.getHeight(), ascFont.ordinal(), x, currentH, w,
                                h);
                        LogUtils.debug("drawdottext ret:{}", ret);
                    }
                }

                // The right-hand underline uses the width recomputed for this text.
                if (printerData.isUnderline()) {
                    canvas.drawLine(x, currentH + textHeight, x + textWidth, currentH
                            + textHeight, paint);
                }
            }
        }
    }
}
