/*
 * The terminal's devices: each getter hands out one component, created once per process.
 */
package com.dorvovan.oaf.apiv3;

import com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardHandler;
import com.dorvovan.oaf.apiv3.card.ndef.CardEmulationHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandler;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioDriver;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver;
import com.dorvovan.oaf.apiv3.emv.EmvHandler;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;

public interface DeviceEngine {

    DeviceInfo getDeviceInfo();

    /** The serial port with this number. */
    SerialPortDriver getSerialPortDriver(int port);

    GpioDriver getGpioDriver();

    MdbSerialPortDriver getMdbSerialPortDriver();

    /** The external PIN pad (its link also serves the external contactless reader). */
    ExtPinPad getExtPinPad();

    CardReader getCardReader();

    MifareSamCardHandler getMifareSamCardHandler();

    UltralightCardHandler getUltralightCardHandler();

    CardEmulationHandler getCardEmulationHandler();

    Scanner getScanner();

    FaceDevice getFaceDevice();

    /** The built-in PIN pad (its keys live in the terminal's secure processor). */
    PinPad getPinPad();

    /**
     * The EMV handler of the application with this id (its AIDs, CA public keys and logs are kept
     * apart from other applications'); an empty id is refused.
     */
    EmvHandler getEmvHandler(String appId);
}
