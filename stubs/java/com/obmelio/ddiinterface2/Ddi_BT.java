/*
 * Stand-in for the terminal's native text renderer (a JNI library on the real terminal) that
 * draws printer text into a bitmap with the terminal's vector and dot-matrix fonts. Here every
 * call draws the given text plainly with Android's Canvas and default typeface: the cell height
 * (times the vertical zoom) is the text size, the horizontal zoom stretches the glyphs, and the
 * bold flag thickens them. The dot-matrix ASCII font id is not used. The calls return 0.
 */
package com.obmelio.ddiinterface2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Ddi_BT {

    /** Dot-matrix text arrives in the terminal's Chinese code page, which reads ASCII as ASCII. */
    private static final Charset DOT_TEXT = Charset.forName("GBK");

    /** Vector font: UTF-8 text with its baseline at y. */
    public int drawIntoBitmapDouble(Bitmap bitmap, byte[] text, int fontSize, int x, int y,
                                    int zoomW, int zoomH, int bold) {
        Paint paint = paint(fontSize, zoomW, zoomH, bold);
        new Canvas(bitmap).drawText(new String(text, StandardCharsets.UTF_8), x, y, paint);
        return 0;
    }

    /** Dot-matrix font: text with the top of its line at y. */
    public int drawdottext(Bitmap bitmap, byte[] text, int fontHeight, int ascFont, int x, int y,
                           int zoomW, int zoomH) {
        return drawdottextblod(bitmap, text, fontHeight, ascFont, x, y, zoomW, zoomH, 0);
    }

    public int drawdottextblod(Bitmap bitmap, byte[] text, int fontHeight, int ascFont, int x,
                               int y, int zoomW, int zoomH, int bold) {
        Paint paint = paint(fontHeight, zoomW, zoomH, bold);
        new Canvas(bitmap).drawText(new String(text, DOT_TEXT), x, y - paint.ascent(), paint);
        return 0;
    }

    /** The traditional Chinese dot-matrix fonts. */
    public int drawdottextblod_TW(Bitmap bitmap, byte[] text, int fontHeight, int ascFont, int x,
                                  int y, int zoomW, int zoomH, int bold) {
        return drawdottextblod(bitmap, text, fontHeight, ascFont, x, y, zoomW, zoomH, bold);
    }

    private static Paint paint(int size, int zoomW, int zoomH, int bold) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(size * zoomH);
        paint.setTextScaleX((float) zoomW / zoomH);
        paint.setFakeBoldText(bold != 0);
        return paint;
    }
}
