/*
 * The one DeviceEngine: creates each component on first use and keeps it. Many implementation
 * classes have package-private constructors, so they are created through their declared
 * constructors by reflection.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;

import com.dorvovan.oaf.apiv3.device.reader.CardReader;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

class DeviceEngineImpl implements DeviceEngine {

    private final Context mContext;
    private final Map<String, Object> mComponents = new HashMap<>();

    DeviceEngineImpl(Context context) {
        mContext = context;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return once("deviceInfo", DeviceInfo::new);
    }

    // ---- serial port, GPIO, MDB serial port (issue 3)

    @Override
    public com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver getSerialPortDriver(int port) {
        return once("serialPort" + port, () -> construct(
                "com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriverImpl",
                new Class<?>[]{int.class}, port));
    }

    @Override
    public com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioDriver getGpioDriver() {
        return once("gpio", () -> construct("com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioDriverImpl",
                new Class<?>[]{}));
    }

    @Override
    public com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver getMdbSerialPortDriver() {
        return once("mdbSerialPort", () -> construct(
                "com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriverImpl",
                new Class<?>[]{Context.class}, mContext));
    }

    // ---- external PIN pad (issue 5)

    @Override
    public com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad getExtPinPad() {
        return once("extPinPad", () -> new com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl(mContext));
    }

    // ---- card reader (issue 6)

    @Override
    public CardReader getCardReader() {
        return once("cardReader", () -> construct("com.dorvovan.oaf.apiv3.device.reader.CardReaderImpl",
                new Class<?>[]{Context.class}, mContext));
    }

    // ---- card handlers (issue 7)

    @Override
    public com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardHandler getMifareSamCardHandler() {
        return once("mifareSamCardHandler", () -> new com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardHandlerImpl(mContext));
    }

    @Override
    public com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandler getUltralightCardHandler() {
        return once("ultralightCardHandler", () -> construct("com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandlerImpl",
                new Class<?>[]{Context.class}, mContext));
    }

    @Override
    public com.dorvovan.oaf.apiv3.card.ndef.CardEmulationHandler getCardEmulationHandler() {
        return once("cardEmulationHandler", () -> construct("com.dorvovan.oaf.apiv3.card.ndef.CardEmulationImpl",
                new Class<?>[]{Context.class}, mContext));
    }

    // ---- scanner, face device (issue 8)

    @Override
    public com.dorvovan.oaf.apiv3.device.scanner.Scanner getScanner() {
        return once("scanner", () -> construct("com.dorvovan.oaf.apiv3.device.scanner.ScannerImpl",
                new Class<?>[]{Context.class}, mContext));
    }

    @Override
    public com.dorvovan.oaf.apiv3.facedetect.FaceDevice getFaceDevice() {
        return once("faceDevice", () -> new com.dorvovan.oaf.apiv3.facedetect.FaceDeviceImpl(mContext));
    }

    // ---- PIN pad (issue 9)

    @Override
    public com.dorvovan.oaf.apiv3.device.pinpad.PinPad getPinPad() {
        return once("pinPad", () -> construct("com.dorvovan.oaf.apiv3.device.pinpad.PinPadImpl",
                new Class<?>[]{Context.class}, mContext));
    }

    // ---- EMV (issue 11)

    @Override
    public com.dorvovan.oaf.apiv3.emv.EmvHandler getEmvHandler(String appId) {
        return once("emvHandler/" + appId, () -> construct("com.dorvovan.oaf.apiv3.emv.EmvHandlerImpl",
                new Class<?>[]{Context.class, String.class}, mContext, appId));
    }

    /** The component kept under the key, made by the factory on first use. */
    @SuppressWarnings("unchecked")
    private synchronized <T> T once(String key, Supplier<T> factory) {
        Object component = mComponents.get(key);
        if (component == null) {
            component = factory.get();
            mComponents.put(key, component);
        }
        return (T) component;
    }

    /** A new instance of the class through its declared constructor with these parameter types. */
    @SuppressWarnings("unchecked")
    private static <T> T construct(String className, Class<?>[] types, Object... args) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(types);
            constructor.setAccessible(true);
            return (T) constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
