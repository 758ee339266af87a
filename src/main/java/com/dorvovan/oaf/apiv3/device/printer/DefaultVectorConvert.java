/*
 * Measures and draws print lines with the Android Paint text engine on a 384-pixel-wide canvas.
 * setPaintParam is reapplied before every measurement and draw, so the caller's shared Paint
 * always reflects the current PrinterData's size, horizontal scale, bold and underline. Bitmaps
 * are placed directly, and text is positioned through the Paint's own alignment rather than a
 * computed width.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.text.TextUtils;

import com.dorvovan.common.LogUtils;

class DefaultVectorConvert implements Convert {
    private void setPaintParam(Paint p, PrinterData printerData) {
        // The scale is reset first so a previous line's scale does not carry over. Zoom on both
        // axes doubles the size. zoomY alone doubles the size at half scale, so size 24 becomes 48
        // drawn at normal width. zoomX alone keeps the size at twice the scale.
        p.setTextScaleX(1f);
        if (printerData.isZoomX() && printerData.isZoomY()) {
            p.setTextSize(printerData.getFontSize() * 2);
        } else if (printerData.isZoomY()) {
            p.setTextSize(printerData.getFontSize() * 2);
            p.setTextScaleX(0.5f);
        } else if (printerData.isZoomX()) {
            p.setTextSize(printerData.getFontSize());
            p.setTextScaleX(2f);
        } else {
            p.setTextSize(printerData.getFontSize());
        }

        p.setFakeBoldText(printerData.getIsBoldFont());
        p.setUnderlineText(printerData.isUnderline());
    }

    @Override
    public int getTextWidth(Paint paint, PrinterData printerData, String text) {
        setPaintParam(paint, printerData);
        int width = 0;
        int len = text.length();
        float[] widths = new float[len];
        paint.getTextWidths(text, widths);
        for (int j = 0; j < len; j++) {
            // Each glyph width is rounded up before summing, so the total can exceed the width of
            // the whole string measured at once.
            width += (int) Math.ceil(widths[j]);
        }
        return width;
    }

    @Override
    public int getTextHeight(Paint p, PrinterData printerData) {
        setPaintParam(p, printerData);
        FontMetrics fm = p.getFontMetrics();
        // Line height is the ascent-to-descent span, rounded up.
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    public int getFontWidth(Paint p, PrinterData printerData, char chr) {
        setPaintParam(p, printerData);
        // This truncates the measured width, whereas getTextWidth rounds up.
        return (int) p.measureText(new char[]{chr}, 0, 1);
    }

    @Override
    public void drawToBitmap(Bitmap bitmap, Canvas canvas, Paint p, int currentH,
                             PrinterData printerData) {
        int x = 0;
        LogUtils.error("sdk_DefaultVectorConvert" + " drawToBitmap");
        setPaintParam(p, printerData);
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
            String text = printerData.getText();
            // The metrics are read after setPaintParam, so they match the current size.
            FontMetrics fm = p.getFontMetrics();
            // The result is discarded; this call only reapplies the paint settings.
            getTextWidth(p, printerData, text);
            int textHeight = getTextHeight(p, printerData);
            // Since top is negative, this centres the glyph box in the line. With height 28, top
            // -26 and bottom 7, the baseline sits at currentH+23.5.
            float textY = currentH + (textHeight - fm.bottom - fm.top) / 2;

            // The Paint anchors the text itself: at the margin for left, at 192 for centre and at
            // 384 for right, so no width is needed.
            switch (printerData.getAlignType()) {
                case 0:
                    x = printerData.getMarginLeft();
                    p.setTextAlign(Align.LEFT);
                    break;
                case 2:
                    x = 384 / 2;
                    p.setTextAlign(Align.CENTER);
                    break;
                case 1:
                    x = 384;
                    p.setTextAlign(Align.RIGHT);
                    break;
            }
            canvas.drawText(text, x, textY, p);

            text = printerData.getRightText();
            if (!TextUtils.isEmpty(text)) {
                p.setTextAlign(Align.RIGHT);
                canvas.drawText(text, 384f, textY, p);
            }
            // setPaintParam never touches alignment, so it is restored to LEFT here for later
            // lines.
            p.setTextAlign(Align.LEFT);
        }
    }
}
