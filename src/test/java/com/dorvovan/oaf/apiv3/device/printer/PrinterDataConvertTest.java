/*
 * Runs PrinterDataConvert over print items and captures every Message it posts to a Handler on its
 * own HandlerThread. Each Message is copied into a blocking queue, so the test thread reads the
 * results in order with a timeout. A Message with what 0 carries one BMP in obj and a flag in
 * arg1, and what 1 follows the last BMP. The tests check the BMPs' order and heights for mixed
 * items, a height taken from font metrics when a typeface is set, and that MSG_TERMINATE stops the
 * conversion and clears the converter's handler.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The test host draws no pixels (Robolectric's legacy graphics), so the BMPs are checked by
 * their order, size and print-type byte.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterDataConvertTest {

    /**
     * Started by printer() and quit in tearDown, so each test uses it at most once.
     */
    private final HandlerThread printerThread = new HandlerThread("printer");
    /**
     * Holds copies made with Message.obtain, because the looper recycles the original once
     * handleMessage returns.
     */
    private final BlockingQueue<Message> printed = new LinkedBlockingQueue<>();
    private Handler printer;

    @After
    public void tearDown() {
        printerThread.quit();
    }

    @Test
    public void convertsItemsToBmpsInOrder() throws Exception {
        List<PrinterData> items = new ArrayList<>();
        items.add(text("Left", 24, 0));
        items.add(text("Big", 32, 0));
        // 40 ASCII cells of 12 pixels do not fit 384: 32 go on the first line, 8 on the second.
        PrinterData wide = text("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", 24, 0);
        wide.setRightText("R");
        items.add(wide);
        PrinterData centre = text("Centre", 24, 2);
        centre.setZoomX(true);
        centre.setZoomY(true);
        centre.setIsBoldFont(true);
        centre.setUnderline(true);
        items.add(centre);
        PrinterData dots = text("Dot matrix", 0, 1);
        dots.setDotMatrixFont(new FontEntity(DotMatrixFontEnum.ASC_SONG_12X24, DotMatrixFontEnum.CH_SONG_16X16));
        dots.setZoomY(true);
        items.add(dots);
        PrinterData taiwan = text("TW", 0, 0);
        taiwan.setDotMatrixFont(new FontEntity(DotMatrixFontEnum.ASC_SONG_8X16, DotMatrixFontEnum.TW_MING_24X24));
        items.add(taiwan);
        PrinterData logo = new PrinterData();
        logo.setType(1);
        logo.setBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        logo.setAlignType(2);
        logo.setLetterSpacing(6);
        logo.setDdiPrtType((byte) 7);
        items.add(logo);

        new PrinterDataConvert(items).convert(printer());

        // Eight heights for seven items because the wide line breaks in two. The logo is the only
        // 56-high BMP, so the loop uses 56 to pick arg1 1 and print type 7 for it.
        int[] heights = {24, 32, 24, 24, 48, 48, 24, 56};
        for (int height : heights) {
            Message message = next();
            assertEquals(0, message.what);
            assertEquals(height == 56 ? 1 : 0, message.arg1);
            assertBmp((byte[]) message.obj, height, height == 56 ? 7 : 0);
        }
        // The end message comes only after every BMP.
        assertEquals(1, next().what);
    }

    @Test
    public void defaultConverterDrawsWithTheTypeface() throws Exception {
        PrinterData line = text("Default", 24, 1);
        line.setLetterSpacing(2);
        PrinterDataConvert convert = new PrinterDataConvert(new ArrayList<>(Arrays.asList(line)));
        convert.setTypeface(Typeface.DEFAULT);
        convert.convert(printer());

        Paint paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(24);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        Message message = next();
        // The expected height follows the metrics the host reports for this typeface and size,
        // plus 2, rather than a fixed number.
        assertBmp((byte[]) message.obj, (int) Math.ceil(metrics.descent - metrics.ascent) + 2, 0);
        assertEquals(1, next().what);
    }

    @Test
    public void terminateStopsTheConversion() throws Exception {
        // Each item's getLetterSpacing locks this object, so the conversion blocks on its first
        // item while the test holds it.
        final Object gate = new Object();
        List<PrinterData> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The conversion waits here while the test holds the gate.
            items.add(new PrinterData() {
                @Override
                public int getLetterSpacing() {
                    synchronized (gate) {
                        return 0;
                    }
                }
            });
            items.get(i).setText("line " + i);
            items.get(i).setFontSize(24);
        }
        PrinterDataConvert convert = new PrinterDataConvert(items);
        synchronized (gate) {
            convert.convert(printer());
            Handler handler = convert.getHandler();
            // Sent while the conversion is still blocked and put at the front of the queue, so it
            // is handled before any later item.
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(PrinterDataConvert.MSG_TERMINATE));
        }
        // At most the item being converted still arrives, and never the end message.
        Message first = printed.poll(1, TimeUnit.SECONDS);
        assertTrue(first == null || first.what == 0);
        // Nothing more arrives after terminating, not even the end message.
        assertNull(printed.poll(500, TimeUnit.MILLISECONDS));
        // Terminating clears the converter's handler.
        assertNull(convert.getHandler());
    }

    private static PrinterData text(String text, int fontSize, int align) {
        PrinterData data = new PrinterData();
        data.setText(text);
        data.setFontSize(fontSize);
        data.setAlignType(align);
        return data;
    }

    /**
     * Starts the thread, so a second call in one test would throw IllegalThreadStateException.
     */
    private Handler printer() {
        printerThread.start();
        printer = new Handler(printerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                printed.add(Message.obtain(msg));
            }
        };
        return printer;
    }

    private Message next() throws InterruptedException {
        // Waits up to ten seconds, then fails the test instead of returning null.
        Message message = printed.poll(10, TimeUnit.SECONDS);
        if (message == null) {
            throw new AssertionError("nothing printed");
        }
        return message;
    }

    /** A one-bit BMP 384 pixels wide, rows of 48 bytes, followed by the print-type byte. */
    private static void assertBmp(byte[] data, int height, int printType) {
        ByteBuffer bmp = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        assertArrayEquals(new byte[]{'B', 'M'}, Arrays.copyOf(data, 2));
        // The file size is a 62-byte header and two-colour palette plus 48 bytes a row, for
        // example 62 + 48 * 24 = 1214 for a 24-high line. The checks read offset 2 for the size,
        // 10 for the pixel offset, 18 for the width, 22 for the height and 28 for the bits per
        // pixel.
        assertEquals(62 + 48 * height, bmp.getInt(2));
        assertEquals(62, bmp.getInt(10));
        assertEquals(384, bmp.getInt(18));
        assertEquals(height, bmp.getInt(22));
        assertEquals(1, bmp.getShort(28));
        // The single byte after the BMP is the print type, checked next.
        assertEquals(62 + 48 * height + 1, data.length);
        assertEquals(printType, data[data.length - 1]);
    }
}
