/*
 * The terminal's devices: each getter hands out one component, created once per process.
 */
package com.dorvovan.oaf.apiv3;

public interface DeviceEngine {

    DeviceInfo getDeviceInfo();

    // ---- serial port, GPIO, MDB serial port (issue 3)

    // ---- external PIN pad (issue 5)

    // ---- card reader (issue 6)

    // ---- card handlers (issue 7)

    // ---- scanner, face device (issue 8)

    com.dorvovan.oaf.apiv3.device.scanner.Scanner getScanner();

    com.dorvovan.oaf.apiv3.facedetect.FaceDevice getFaceDevice();

    // ---- PIN pad (issue 9)

    // ---- EMV (issue 11)
}
