/*
 * One print item for PrinterDataConvert: a text line (type 0) with its font, zoom, alignment and
 * optional right-hand text, or a bitmap (type 1). A dot-matrix font, when set, selects the
 * dot-matrix converter. The print-type byte follows the item's BMP to the printer.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;

public class PrinterData implements Cloneable {

    private int type;
    private String text;
    private String rightText;
    private Bitmap bitmap;
    private int fontSize;
    private boolean zoomX;
    private boolean zoomY;
    private boolean isBoldFont;
    private boolean underline;
    /** 0 left (at the left margin), 1 right, 2 centre. */
    private int alignType;
    private int marginLeft;
    /** White rows added below the item. */
    private int letterSpacing;
    private FontEntity dotMatrixFont;
    private byte ddiPrtType;

    /** A copy sharing the bitmap and the font entity. */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getRightText() {
        return rightText;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isZoomX() {
        return zoomX;
    }

    public void setZoomX(boolean zoomX) {
        this.zoomX = zoomX;
    }

    public boolean isZoomY() {
        return zoomY;
    }

    public void setZoomY(boolean zoomY) {
        this.zoomY = zoomY;
    }

    public boolean getIsBoldFont() {
        return isBoldFont;
    }

    public void setIsBoldFont(boolean isBoldFont) {
        this.isBoldFont = isBoldFont;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public int getAlignType() {
        return alignType;
    }

    public void setAlignType(int alignType) {
        this.alignType = alignType;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getLetterSpacing() {
        return letterSpacing;
    }

    public void setLetterSpacing(int letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public FontEntity getDotMatrixFont() {
        return dotMatrixFont;
    }

    public void setDotMatrixFont(FontEntity dotMatrixFont) {
        this.dotMatrixFont = dotMatrixFont;
    }

    public byte getDdiPrtType() {
        return ddiPrtType;
    }

    public void setDdiPrtType(byte ddiPrtType) {
        this.ddiPrtType = ddiPrtType;
    }
}
