/*
 * Tests the device engine's barcode scanner in two ways. Grey-scale images drawn with ZXing are
 * passed straight to decode. Camera scans go through the installed camera decode service, which
 * reads its picture from a PGM file named in the properties file that the ddi.sim system property
 * points to. Listener callbacks become strings on a blocking queue, so the test thread can wait
 * for them in order.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.dorvovan.cameradecode.service.CameraDecodeHost;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Edge lengths in pixels: QR codes are drawn square and Code 128 wide and short. The same
     * sizes are passed to decode, so the byte count always equals width times height.
     */
    private static final int QR_SIZE = 200;
    private static final int BAR_W = 300;
    private static final int BAR_H = 80;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Scanner scanner = APIProxy.getDeviceEngine(app).getScanner();

    @After
    public void tearDown() {
        // Runs after every test, however it ended, so no open decoder or sim file carries over
        // into the next test.
        scanner.closeDecoder();
        System.clearProperty("ddi.sim");
    }

    @Test
    public void decodesStillImages() throws Exception {
        byte[] qr = grey(BarcodeFormat.QR_CODE, "still-qr", QR_SIZE, QR_SIZE);
        byte[] code128 = grey(BarcodeFormat.CODE_128, "CODE128-42", BAR_W, BAR_H);
        // A blank frame: every pixel is 0xFF, which grey uses for white, so there is no code to
        // find.
        byte[] blank = new byte[QR_SIZE * QR_SIZE];
        Arrays.fill(blank, (byte) 0xFF);

        assertEquals("still-qr", scanner.decode(qr, QR_SIZE, QR_SIZE));
        assertNull(scanner.decode(blank, QR_SIZE, QR_SIZE));
        assertNull(scanner.decode(null, QR_SIZE, QR_SIZE));

        // Only the chosen symbologies are looked for, and closing the decoder leaves the
        // caller's set as it was, so the same set serves the next decoder.
        Set<SymbolEnum> qrOnly = EnumSet.of(SymbolEnum.QR);
        scanner.closeDecoder();
        assertNull(scanner.decode(qrOnly, code128, BAR_W, BAR_H));
        scanner.closeDecoder();
        assertEquals("still-qr", scanner.decode(qrOnly, qr, QR_SIZE, QR_SIZE));
        scanner.closeDecoder();
        assertEquals("CODE128-42", scanner.decode(EnumSet.of(SymbolEnum.CODE128), code128, BAR_W, BAR_H));
    }

    @Test
    public void scansWithTheCameraService() throws Exception {
        CameraDecodeHost.install();
        Results results = new Results();

        // A negative timeout or a null listener is refused with -2. Before initScanner a scan
        // returns -1, and the listener also gets a -1 result with null data.
        assertEquals(-2, scanner.startScan(-1, results));
        assertEquals(-2, scanner.startScan(5, null));
        assertEquals(-1, scanner.startScan(5, results));
        assertEquals("scan -1 null", results.next());

        File sim = File.createTempFile("ddi", ".properties");
        File picture = File.createTempFile("camera", ".pgm");
        sim.deleteOnExit();
        picture.deleteOnExit();
        pgm(picture, BarcodeFormat.QR_CODE, "camera-qr", QR_SIZE, QR_SIZE);
        Files.write(sim.toPath(), ("camera.image=" + picture.getAbsolutePath().replace('\\', '/'))
                .getBytes(StandardCharsets.ISO_8859_1));
        // From here the camera service takes its picture from the file named by the camera.image
        // line.
        System.setProperty("ddi.sim", sim.getAbsolutePath());

        // The service is told to look for Code 128 only: the QR code in front of the camera is
        // not read and the scan times out, then a Code 128 code is read.
        ScannerCfgEntity cfg = new ScannerCfgEntity();
        Bundle custom = new Bundle();
        custom.putBoolean("resultBytes", true);
        cfg.setCustomBundle(custom);
        cfg.setSymbolEnumList(Collections.singletonList(SymbolEnum.CODE128));
        scanner.initScanner(cfg, results);
        // Runs the work queued on Robolectric's paused main looper, so initialization can finish
        // before its result is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("init 0", results.next());

        // With only a QR code in view and a timeout of 1, startScan returns 0 at once; the -3
        // timeout result arrives later through the listener.
        assertEquals(0, scanner.startScan(1, results));
        assertEquals("scan -3 null", results.next());
        // Rewriting the same picture file changes what the camera sees without touching the sim
        // file.
        pgm(picture, BarcodeFormat.CODE_128, "CODE128-42", BAR_W, BAR_H);
        assertEquals(0, scanner.startScan(5, results));
        assertEquals("scan 0 CODE128-42", results.next());

        // The custom bundle's "resultBytes" makes still-image decoding return the hex.
        assertEquals("4F4B", scanner.decode(grey(BarcodeFormat.QR_CODE, "OK", QR_SIZE, QR_SIZE), QR_SIZE, QR_SIZE));

        scanner.stopScan();
        // stopScan unbinds the service, which Robolectric records as one unbound connection. The
        // scanner then refuses a scan with -1, as it did before initScanner.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(-1, scanner.startScan(5, results));
    }

    /** The code drawn as a grey image: one byte per pixel, 0 black, 0xFF white. */
    private static byte[] grey(BarcodeFormat format, String text, int width, int height) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        byte[] image = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major layout: pixel (x, y) is stored at y * width + x, so in a 300-wide
                // image the pixel at x 5 on row 2 is byte 605.
                image[y * width + x] = matrix.get(x, y) ? 0 : (byte) 0xFF;
            }
        }
        return image;
    }

    /**
     * Writes a binary PGM: a P5 header with width, height and a maximum grey of 255, followed by
     * one byte per pixel from grey.
     */
    private static void pgm(File file, BarcodeFormat format, String text, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            out.write(grey(format, text, width, height));
        }
    }

    /**
     * Turns each callback into a string on a queue, so callbacks from other threads can be awaited
     * and compared in order. next gives null after 10 seconds, which makes the comparison fail
     * instead of hanging.
     */
    private static class Results implements OnScannerListener {
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void onInitResult(int retCode) {
            queue.add("init " + retCode);
        }

        @Override
        public void onScannerResult(int retCode, String data) {
            queue.add("scan " + retCode + " " + data);
        }

        String next() throws InterruptedException {
            return queue.poll(10, TimeUnit.SECONDS);
        }
    }
}
