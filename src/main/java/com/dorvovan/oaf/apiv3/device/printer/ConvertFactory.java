/*
 * Picks the converter for a print item: a dot-matrix font in the item takes DotMatrixConvert; a
 * typeface chosen by the caller needs the Android text engine, DefaultVectorConvert; otherwise
 * the terminal's vector font draws it, DdiVectorConvert.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Typeface;

class ConvertFactory {

    static Convert createConvert(PrinterData printerData, Typeface typeface) {
        if (printerData.getDotMatrixFont() != null) {
            return new DotMatrixConvert();
        }
        if (typeface != null) {
            return new DefaultVectorConvert();
        }
        return new DdiVectorConvert();
    }
}
