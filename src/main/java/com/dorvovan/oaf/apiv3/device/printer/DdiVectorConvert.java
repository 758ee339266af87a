/*
 * Lays out print lines on a 384-pixel-wide bitmap. Text widths come from fixed cells derived from
 * font size and zoom flags, and glyphs are rendered by the Ddi_BT drawing call. drawToBitmap uses
 * getTextWidth and getTextHeight to work out the alignment x and the line's bottom edge. The Paint
 * is used only to draw underlines, never to measure text.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface2.Ddi_BT;

import java.io.UnsupportedEncodingException;

class DdiVectorConvert implements Convert {
    private Ddi_BT ddiVector = new Ddi_BT();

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
        // Height is the font size, doubled when zoomY is set; for example, size 24 with zoomY
        // gives 48.
        return printerData.getFontSize() * (printerData.isZoomY() ? 2 : 1);
    }

    @Override
    public int getFontWidth(Paint p, PrinterData printerData, char chr) {
        // The cell is the font size, doubled by zoomX.
        int w = printerData.getFontSize() * (printerData.isZoomX() ? 2 : 1);
        // A char that comes back unchanged from a round trip through byte is counted as half a
        // cell. This covers values 0 to 127, and also 0xFF80 to 0xFFFF. At size 24 without zoom,
        // 'A' measures 12 and a CJK char measures 24.
        if ((char) (byte) chr == chr) {
            return w / 2;
        }
        return w;
    }

    @Override
    public void drawToBitmap(Bitmap bitmap, Canvas canvas, Paint p, int currentH,
                             PrinterData printerData) {
        LogUtils.error("sdk_DdiVectorConvert" + " drawToBitmap");
        int x = 0;
        // type 1: bitmap
        if (printerData.getType() == 1) {
            // Alignment 0 uses the left margin, 1 aligns right and 2 centres within 384 pixels;
            // any other value leaves x at 0. A 200-pixel bitmap gives x=184 on the right or x=92
            // centred, and the max keeps an over-wide bitmap at 0.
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
            int w = printerData.isZoomX() ? 2 : 1;
            int h = printerData.isZoomY() ? 2 : 1;
            int bold = printerData.getIsBoldFont() ? 1 : 0;
            String text = printerData.getText();
            int textWidth = getTextWidth(p, printerData, text);
            int textHeight = getTextHeight(p, printerData);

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
            try {
                // The y passed is currentH plus textHeight, the bottom of the line. The text goes
                // as UTF-8 bytes, with the zoom multipliers and a 1/0 bold flag.
                ddiVector.drawIntoBitmapDouble(bitmap,
                        text.getBytes("utf-8"), printerData.getFontSize(), x, currentH + textHeight, w,
                        h, bold);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The underline runs along that same bottom edge, spanning the measured width.
            if (printerData.isUnderline()) {
                canvas.drawLine(x, currentH + textHeight, x + textWidth, currentH + textHeight, p);
            }

            // Right-hand text is flushed to the 384 edge on the same row, with the same size, zoom
            // and bold settings.
            text = printerData.getRightText();
            if (!TextUtils.isEmpty(text)) {
                textWidth = getTextWidth(p, printerData, text);
                x = Math.max(0, 384 - textWidth);
                try {
                    ddiVector.drawIntoBitmapDouble(bitmap,
                            text.getBytes("utf-8"),
                            printerData.getFontSize(), x, currentH + textHeight, w, h, bold);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (printerData.isUnderline()) {
                    canvas.drawLine(x, currentH + textHeight, x + textWidth, currentH + textHeight,
                            p);
                }
            }
        }
    }
}
