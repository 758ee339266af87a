/*
 * Stand-in for the terminal's camera decode service (another app, bound by action and package
 * "com.dorvovan.cameradecode.service"). It keeps the settings Bundle of initScanner. A scan looks
 * at the "camera" every 100 ms: the picture in front of it is the binary PGM (P5) grey image
 * whose path the ddi.sim key "camera.image" holds. It decodes that picture with the barcode engine
 * (com.srt.decoder.Decoder, which hands on to ZXing) for the symbologies the Bundle switches on,
 * and reports the text with code 0; after timeout seconds (0: none) without a code it reports -3.
 * In bulk mode ("is_bluk_mode") it goes on scanning "interval" ms after each code.
 */
package com.dorvovan.cameradecode.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.cameradecode.aidl.CameraDecode;
import com.dorvovan.cameradecode.aidl.OnDecodeListener;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;
import com.srt.decoder.DecodeResult;
import com.srt.decoder.Decoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CameraDecodeService extends Service {

    private static final int SUCCESS = 0;
    private static final int FAIL = -1;
    private static final int PARAM_INVALID = -2;
    private static final int TIMEOUT = -3;
    private static final int DEVICE_BUSY = -4;
    private static final long FRAME_MS = 100;

    /** The Bundle keys of the symbologies, in the order of the barcode engine's ids. */
    private static final String[] SYMBOLOGY_KEYS = {"ean8", "upce0", "upce1", "upca", "ean13",
            "composite", "rss", "codabar", "code39", "code93", "code128", "pdf417", "qr", "datamatrix"};

    private volatile Bundle mConfig;
    private Thread mScan;

    private final CameraDecode.Stub mBinder = new CameraDecode.Stub() {
        @Override
        public void initScanner(Bundle bundle) {
            mConfig = new Bundle(bundle);
        }

        @Override
        public int startScan(int timeout, OnDecodeListener listener) {
            return start(timeout, listener);
        }

        @Override
        public void stopScan() {
            stop();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private synchronized int start(int timeout, OnDecodeListener listener) {
        if (timeout < 0 || listener == null) {
            return PARAM_INVALID;
        }
        if (mConfig == null) {
            return FAIL;
        }
        if (mScan != null) {
            return DEVICE_BUSY;
        }
        final Bundle config = mConfig;
        mScan = new Thread(() -> scan(config, timeout, listener), "CameraScan");
        mScan.start();
        return SUCCESS;
    }

    private synchronized void stop() {
        if (mScan != null) {
            mScan.interrupt();
            mScan = null;
        }
    }

    /** Ends the scan run by this thread; false when it was stopped already. */
    private synchronized boolean end(Thread scan) {
        if (mScan != scan) {
            return false;
        }
        mScan = null;
        return true;
    }

    private void scan(Bundle config, int timeout, OnDecodeListener listener) {
        long deadline = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : Long.MAX_VALUE;
        boolean bulk = config.getBoolean("is_bluk_mode");
        try {
            while (!Thread.currentThread().isInterrupted()) {
                String text = look(config);
                if (text != null && bulk) {
                    listener.onDecodeResult(SUCCESS, text);
                    Thread.sleep(config.getInt("interval"));
                } else if (text != null || System.currentTimeMillis() >= deadline) {
                    if (end(Thread.currentThread())) {
                        listener.onDecodeResult(text != null ? SUCCESS : TIMEOUT, text);
                    }
                    return;
                } else {
                    Thread.sleep(FRAME_MS);
                }
            }
        } catch (InterruptedException e) {
            LogUtils.debug("camera scan stopped");
        } catch (RemoteException e) {
            LogUtils.error("camera scan listener gone", e);
        }
    }

    /** The text of the code in the picture now in front of the camera, or null. */
    private String look(Bundle config) {
        String path = Ddi.sim("camera.image");
        if (path == null) {
            return null;
        }
        byte[] pgm;
        try {
            pgm = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            LogUtils.error("camera image {} unreadable", path, e);
            return null;
        }
        // Header "P5 <width> <height> <maxval>" separated by whitespace, then one byte per pixel.
        int[] header = new int[3];
        int pos = 2;
        for (int i = 0; i < 3; i++) {
            while (pos < pgm.length && Character.isWhitespace(pgm[pos])) {
                pos++;
            }
            int start = pos;
            while (pos < pgm.length && Character.isDigit(pgm[pos])) {
                pos++;
            }
            header[i] = Integer.parseInt(new String(pgm, start, pos - start, StandardCharsets.US_ASCII));
        }
        int width = header[0];
        int height = header[1];
        byte[] image = new byte[width * height];
        System.arraycopy(pgm, pos + 1, image, 0, image.length);

        Decoder decoder = new Decoder();
        if (decoder.InitDecoderEngine(width, height) < 1) {
            return null;
        }
        for (int id = 0; id < SYMBOLOGY_KEYS.length; id++) {
            if (config.getBoolean(SYMBOLOGY_KEYS[id], true)) {
                decoder.enableSymbology(id);
            }
        }
        DecodeResult result = new DecodeResult();
        decoder.RunDecodeImage(image, result, width, height);
        decoder.disconnectFromDecoder();
        return result.length > 0 ? new String(result.byteBarcodeData, 0, result.length, StandardCharsets.UTF_8) : null;
    }
}
