/*
 * The terminal's devices: each getter hands out one component, created once per process.
 */
package com.dorvovan.oaf.apiv3;

import com.dorvovan.oaf.apiv3.device.reader.CardReader;

public interface DeviceEngine {

    DeviceInfo getDeviceInfo();

    // ---- serial port, GPIO, MDB serial port (issue 3)

    /** The serial port with this number. */
    com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver getSerialPortDriver(int port);

    com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioDriver getGpioDriver();

    com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver getMdbSerialPortDriver();

    // ---- external PIN pad (issue 5)

    /** The external PIN pad (its link also serves the external contactless reader). */
    com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad getExtPinPad();

    // ---- card reader (issue 6)

    CardReader getCardReader();

    // ---- card handlers (issue 7)

    com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardHandler getMifareSamCardHandler();

    com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandler getUltralightCardHandler();

    com.dorvovan.oaf.apiv3.card.ndef.CardEmulationHandler getCardEmulationHandler();

    // ---- scanner, face device (issue 8)

    com.dorvovan.oaf.apiv3.device.scanner.Scanner getScanner();

    com.dorvovan.oaf.apiv3.facedetect.FaceDevice getFaceDevice();

    // ---- PIN pad (issue 9)

    /** The built-in PIN pad (its keys live in the terminal's secure processor). */
    com.dorvovan.oaf.apiv3.device.pinpad.PinPad getPinPad();

    // ---- EMV (issue 11)

    /**
     * The EMV handler of the application with this id (its AIDs, CA public keys and logs are kept
     * apart from other applications'); an empty id is refused.
     */
    com.dorvovan.oaf.apiv3.emv.EmvHandler getEmvHandler(String appId);
}
