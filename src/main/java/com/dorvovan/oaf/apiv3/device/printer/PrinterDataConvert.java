/*
 * Turns a list of print items into one-bit BMP byte arrays on a background thread and hands each
 * array to a printer handler supplied by the caller. convert starts a looper thread. Its handler
 * walks the list one item per MSG_START. For each item, handleStart queues one or more MSG_CONVERT
 * messages, splitting wide text into lines that fit 384 pixels, and then queues the next
 * MSG_START, so output keeps list order. Each conversion draws the item on a 384-pixel-wide
 * bitmap, encodes it as a monochrome BMP and appends the item's print-type byte. When the list
 * runs out, a completion message goes to the printer handler and the thread quits.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PrinterDataConvert {
    private List<PrinterData> printerDataList;
    private Typeface typeface;

    private Handler mHandler;
    private final Paint paint;
    /**
     * Set once by setIsSupply8 in the constructor. When true, toBmpBytes rounds the image height
     * up to a multiple of 8 and fills the extra rows with white.
     */
    private boolean isSupply8 = false;
    /**
     * Codes for the internal handler. Nothing in this class sends MSG_TERMINATE, so it can arrive
     * only through the handler returned by getHandler.
     */
    public static final int MSG_START = 0;
    public static final int MSG_CONVERT = 1;
    public static final int MSG_OVER = 2;
    public static final int MSG_TERMINATE = 3;

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * The caller's list is wrapped in a synchronized view rather than copied, so later changes to
     * it are visible. The support probe runs once here, before any conversion.
     */
    public PrinterDataConvert(List<PrinterData> printerDataList) {
        this.printerDataList = Collections.synchronizedList(printerDataList);
        paint = new Paint();
        paint.setTypeface(Typeface.create("宋体", Typeface.NORMAL));
        paint.setColor(Color.BLACK);
        paint.setLinearText(true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        setIsSupply8();
    }

    /**
     * The shared paint measures and draws every item, and the typeface also goes to ConvertFactory
     * for each item, so it must be set before convert to affect the whole run.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        paint.setTypeface(typeface);
    }

    /**
     * Returns null before convert is called, and again once MSG_OVER or MSG_TERMINATE has been
     * handled.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * The iterator is created on the calling thread but advanced only on the new thread. For each
     * chunk the printer handler receives what 0 with arg1 set to the item type and obj set to the
     * bytes. It then receives what 1 once, at the end.
     */
    public void convert(final Handler printerHandler) {
        final Iterator<PrinterData> iterator = printerDataList.iterator();

        HandlerThread thread = new HandlerThread("Printer_Convert");
        thread.start();
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START:
                        LogUtils.error("sdk_handler_MSG_START, 当前线程：{}", Thread.currentThread());
                        if (iterator.hasNext()) {
                            handleStart(iterator.next());
                        } else {
                            sendEmptyMessage(MSG_OVER);
                        }
                        break;
                    case MSG_CONVERT:
                        LogUtils.error("sdK_handler_MSG_CONVERT, 当前线程：{}", Thread.currentThread());
                        ConvertBean convertBean = (ConvertBean) msg.obj;
                        handleConvert(convertBean.convert, convertBean.printerData, printerHandler);
                        break;
                    case MSG_OVER:
                        LogUtils.error("sdK_handler_MSG_OVER");
                        handleOver(printerHandler);
                        break;
                    case MSG_TERMINATE:
                        handleTerminate();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        mHandler.sendMessage(mHandler.obtainMessage(MSG_START));
    }

    /**
     * Clears every queued message and quits at once, so pending conversions are dropped and the
     * printer handler never gets the completion message.
     */
    private void handleTerminate() {
        try {
            mHandler.removeMessages(MSG_START);
            mHandler.removeMessages(MSG_CONVERT);
            mHandler.removeMessages(MSG_OVER);
            mHandler.getLooper().quit();
            mHandler = null;
        } catch (Exception e) {
            LogUtils.error("handleTerminate error ", e);
        }
    }

    private class ConvertBean {
        Convert convert;
        PrinterData printerData;

        ConvertBean(Convert convert, PrinterData printerData) {
            this.convert = convert;
            this.printerData = printerData;
        }
    }

    /**
     * quitSafely still runs messages that are already due. Clearing mHandler marks the run as
     * finished for getHandler.
     */
    private void handleOver(Handler printerHandler) {
        printerHandler.sendMessage(printerHandler.obtainMessage(1, 0, 0));
        mHandler.getLooper().quitSafely();
        mHandler = null;
    }

    private void handleConvert(Convert convert, PrinterData pd, Handler printerHandler) {
        byte[] data = toFormatBmpBytes(convert, pd);
        printerHandler.sendMessage(printerHandler.obtainMessage(0, pd.getType(), 0, data));
    }

    private void handleStart(PrinterData pd) {
        int pos = 0, length = 0, lineWidth = 0;
        String lineText;
        // A single Convert serves every line chunk cut from this item.
        Convert convert = ConvertFactory.createConvert(pd, typeface);
        if (pd.getType() == 0) {
            final int textWidth = convert.getTextWidth(paint, pd, pd.getText());
            // 384 is the fixed bitmap width in pixels, and the left margin takes part of it.
            if ((textWidth + pd.getMarginLeft()) > 384) {
                // Split the text into lines that fit the printable width
                final char[] chars = pd.getText().toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    length = convert.getFontWidth(paint, pd, chars[i]);
                    lineWidth += length;
                    // For example, with margin 0 and characters 24 pixels wide, the 17th character
                    // brings the width to 408. Characters 0–15 become one line, pos becomes 16,
                    // and the new line starts at 24.
                    if (lineWidth > 384 - pd.getMarginLeft()) {
                        lineText = pd.getText().substring(pos, i);
                        pos = i;
                        lineWidth = length;
                        final PrinterData tmpPd = (PrinterData) pd.clone();
                        tmpPd.setText(lineText);
                        // Every chunk except the last drops the right-hand text, so that text
                        // appears only with the final line.
                        tmpPd.setRightText(null);
                        final Message message = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, tmpPd));
                        mHandler.sendMessage(message);
                    }
                }
                // pos stays 0 when no single character overflows even though the total width did,
                // and then the item is sent whole.
                if (pos != 0) {
                    lineText = pd.getText().substring(pos, pd.getText().length());
                    final PrinterData tmpPd = (PrinterData) pd.clone();
                    tmpPd.setText(lineText);
                    final Message message = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, tmpPd));
                    mHandler.sendMessage(message);
                } else {
                    final Message message = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, pd));
                    mHandler.sendMessage(message);
                }
            } else {
                final Message message = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, pd));
                mHandler.sendMessage(message);
            }
        } else if (pd.getType() == 1) {
            final Message message = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, pd));
            mHandler.sendMessage(message);
        }
        // This message is queued behind this item's MSG_CONVERT messages. The queue runs them in
        // order, so they all finish before the next item starts.
        mHandler.sendEmptyMessage(MSG_START);
    }

    private Bitmap toBitmap(Convert convert, PrinterData pd) {
        int height;
        if (pd.getType() == 0) {
            height = convert.getTextHeight(paint, pd);
        } else {
            height = pd.getBitmap().getHeight();
        }
        // Letter spacing adds rows to the white bitmap below the measured content height.
        height += pd.getLetterSpacing();
        final Bitmap bitmap = Bitmap.createBitmap(384, height, BITMAP_CONFIG);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The filter sets the anti-alias and bitmap-filter flags on every draw, whatever the paint
        // carries.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        convert.drawToBitmap(bitmap, canvas, paint, 0, pd);
        return bitmap;
    }

    /**
     * 判断是否支持新的ddi函数
     */
    private void setIsSupply8(){
        try {
            // Probe call with a null buffer. Any exception, unlinked native method or missing
            // method sets isSupply8 to true. A normal return leaves it false.
            Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(null, 0);
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            LogUtils.error("ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing is not exist");
            isSupply8 = true;
        }
    }

    private byte[] toFormatBmpBytes(Convert convert, PrinterData pd) {
        final byte[] data = toBmpBytes(toBitmap(convert, pd));
        // The output is one byte longer than the BMP, and that last byte holds the item's print
        // type.
        final byte[] formatData = new byte[data.length + 1];
        System.arraycopy(data, 0, formatData, 0, data.length);
        formatData[data.length] = pd.getDdiPrtType();
        return formatData;
    }

    private byte[] toBmpBytes(Bitmap bitmap) {
        byte[] data;

        final int nBmpWidth = bitmap.getWidth();
        final int nBmpHeight = bitmap.getHeight();

        int nFixBmpHeight;

        if(isSupply8) {
            // Rounds up to a multiple of 8, so a height of 37 becomes 40.
            nFixBmpHeight = (((nBmpHeight + 7) >> 3) << 3);
        } else {
            nFixBmpHeight = nBmpHeight;
        }

        // Each row is one bit per pixel, padded to a 4-byte multiple. A width of 384 gives 48
        // bytes, and a width of 100 gives 16.
        int wWidth = (((nBmpWidth * 1) + 31) & (~31)) >> 3;
        int dwSizeImage = wWidth * nFixBmpHeight;

        int bfType = 0x4d42;
        // 14-byte file header, plus 40-byte info header, plus two 4-byte palette entries, gives
        // 62.
        long bfOffBits = 54 + 8;
        long bfSize = bfOffBits + dwSizeImage;
        int bfReserved1 = 0;
        int bfReserved2 = 0;

        ByteBuffer byteBuffer = ByteBuffer.allocate((int) bfSize);

        writeWord(byteBuffer, bfType);
        writeDword(byteBuffer, bfSize);
        writeWord(byteBuffer, bfReserved1);
        writeWord(byteBuffer, bfReserved2);
        writeDword(byteBuffer, bfOffBits);


        long biSize = 40;
        long biWidth = nBmpWidth;
        // A positive height means rows are stored bottom-up.
        long biHeight = nFixBmpHeight;
        int biPlanes = 1;
        int biBitCount = 1;
        long biCompression = 0;
        long biSizeImage = dwSizeImage;
        long biXPelsPerMeter = 0;
        long biYPelsPerMeter = 0;
        long biClrUsed = 0;
        long biClrImportant = 0;

        writeDword(byteBuffer, biSize);
        writeLong(byteBuffer, biWidth);
        writeLong(byteBuffer, biHeight);
        writeWord(byteBuffer, biPlanes);
        writeWord(byteBuffer, biBitCount);
        writeDword(byteBuffer, biCompression);
        writeDword(byteBuffer, biSizeImage);
        writeLong(byteBuffer, biXPelsPerMeter);
        writeLong(byteBuffer, biYPelsPerMeter);
        writeDword(byteBuffer, biClrUsed);
        writeDword(byteBuffer, biClrImportant);

        // Palette entries are written little-endian as blue, green, red, reserved. Index 0 is
        // black and index 1 is white.
        writeLong(byteBuffer, 0xFF000000L);
        writeLong(byteBuffer, 0xFFFFFFFFL);

        // In a bottom-up file the first rows written are the image's bottom rows, so the padding
        // shows as white rows below the content.
        if(isSupply8) {
            byte[] fix = new byte[(nFixBmpHeight-nBmpHeight)*wWidth];
            Arrays.fill(fix, (byte) 0xff);
            byteBuffer.put(fix);
        }

        data = byteBuffer.array();
        // Pixel rows start here, after the header and any padding rows.
        final int position = byteBuffer.position();

        int[] pixels = new int[nBmpWidth * nBmpHeight];


        bitmap.getPixels(pixels, 0, nBmpWidth, 0, 0, nBmpWidth, nBmpHeight);


        // nRow steps through bitmap rows from the top, and nRealRow is the mirrored row index in
        // the file.
        for (int nRow = 0, nRealRow = nBmpHeight - nRow - 1; nRow < nBmpHeight; ++nRow, nRealRow = nBmpHeight - nRow - 1) {

            int binary = 0;

            for (int nColumn = 0; nColumn < wWidth << 3; ++nColumn) {

                if (nColumn < nBmpWidth) {
                    int clr = pixels[nRow * nBmpWidth + nColumn];
                    // If the channel average is above 180 the bit is 1 (white), otherwise 0
                    // (black). A gray of 200 gives 1; a gray of 128 gives 0.
                    int bit = (Color.red(clr) + Color.green(clr) + Color.blue(clr)) / 3 > 180 ? 1 : 0;

                    binary = (binary << 1) | bit;
                } else {
                    // Columns past the bitmap width become 0 bits.
                    binary <<= 1;
                }

                if ((nColumn + 1) % 8 == 0) {

                    // With wWidth 48, bits from columns 8–15 of file row 2 go to byte position +
                    // 96 + 1.
                    data[position + (wWidth * nRealRow) + (((nColumn + 1) >> 3) - 1)] = (byte) binary;

                    binary = 0;
                }
            }

        }
        // The bitmap is recycled here and cannot be drawn or read after this call.
        bitmap.recycle();
        return data;
    }

    /**
     * Writes the low byte first (little-endian), as the BMP format requires.
     */
    private static void writeWord(ByteBuffer buffer, int value) {
        // 小模式
        buffer.put((byte) (value & 0xff));
        buffer.put((byte) ((value >> 8) & 0xff));
    }

    private static void writeDword(ByteBuffer buffer, long value) {
        // 小模式
        buffer.put((byte) (value & 0xff));
        buffer.put((byte) ((value >> 8) & 0xff));
        buffer.put((byte) ((value >> 16) & 0xff));
        buffer.put((byte) ((value >> 24) & 0xff));
    }

    /**
     * Writes the same four little-endian bytes as writeDword. It is used for the signed header
     * fields.
     */
    private static void writeLong(ByteBuffer buffer, long value) {
        // 小模式
        buffer.put((byte) (value & 0xff));
        buffer.put((byte) ((value >> 8) & 0xff));
        buffer.put((byte) ((value >> 16) & 0xff));
        buffer.put((byte) ((value >> 24) & 0xff));
    }
}
