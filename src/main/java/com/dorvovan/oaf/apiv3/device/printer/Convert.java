/*
 * Measures and draws one print item on the 384-pixel-wide bitmap of PrinterDataConvert.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

interface Convert {

    int getTextWidth(Paint paint, PrinterData printerData, String text);

    int getTextHeight(Paint paint, PrinterData printerData);

    int getFontWidth(Paint paint, PrinterData printerData, char chr);

    void drawToBitmap(Bitmap bitmap, Canvas canvas, Paint paint, int currentH, PrinterData printerData);
}
