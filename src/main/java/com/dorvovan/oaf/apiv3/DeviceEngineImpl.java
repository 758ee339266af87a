/*
 * The one DeviceEngine: creates each component on first use and keeps it. Many implementation
 * classes have package-private constructors, so they are created through their declared
 * constructors by reflection.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;

import com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.ndef.CardEmulationHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandler;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;
import com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioDriver;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver;
import com.dorvovan.oaf.apiv3.emv.EmvHandler;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.facedetect.FaceDeviceImpl;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Every getter goes through once(), so each key yields one component for the life of this engine,
 * and APIProxy keeps the engine in a static field, so that means one per process.
 */
class DeviceEngineImpl implements DeviceEngine {

    /**
     * The application context from APIProxy, passed to the constructors that take a Context.
     */
    private final Context mContext;
    /**
     * Keyed by component name, with the port number or application id appended for per-port and
     * per-application instances; read and written only under the lock of once().
     */
    private final Map<String, Object> mComponents = new HashMap<>();

    DeviceEngineImpl(Context context) {
        mContext = context;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return once("deviceInfo", DeviceInfo::new);
    }

    @Override
    public SerialPortDriver getSerialPortDriver(int port) {
        // The port is part of the key, so "serialPort1" and "serialPort2" are separate drivers,
        // while a second call with port 1 returns the first driver; the number is not checked
        // here.
        return once("serialPort" + port, () -> construct(
                "com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriverImpl",
                new Class<?>[]{int.class}, port));
    }

    @Override
    public GpioDriver getGpioDriver() {
        // The empty type array matches GpioDriverImpl's implicit constructor, which is
        // package-private like its class.
        return once("gpio", () -> construct("com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioDriverImpl",
                new Class<?>[]{}));
    }

    @Override
    public MdbSerialPortDriver getMdbSerialPortDriver() {
        return once("mdbSerialPort", () -> construct(
                "com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriverImpl",
                new Class<?>[]{Context.class}, mContext));
    }

    @Override
    public ExtPinPad getExtPinPad() {
        // Built directly, without reflection.
        return once("extPinPad", () -> new ExtPinPadImpl(mContext));
    }

    @Override
    public CardReader getCardReader() {
        return once("cardReader", () -> construct("com.dorvovan.oaf.apiv3.device.reader.CardReaderImpl",
                new Class<?>[]{Context.class}, mContext));
    }

    @Override
    public MifareSamCardHandler getMifareSamCardHandler() {
        return once("mifareSamCardHandler", () -> new MifareSamCardHandlerImpl(mContext));
    }

    @Override
    public UltralightCardHandler getUltralightCardHandler() {
        return once("ultralightCardHandler", () -> construct("com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandlerImpl",
                new Class<?>[]{Context.class}, mContext));
    }

    @Override
    public CardEmulationHandler getCardEmulationHandler() {
        return once("cardEmulationHandler", () -> construct("com.dorvovan.oaf.apiv3.card.ndef.CardEmulationImpl",
                new Class<?>[]{Context.class}, mContext));
    }

    @Override
    public Scanner getScanner() {
        return once("scanner", () -> construct("com.dorvovan.oaf.apiv3.device.scanner.ScannerImpl",
                new Class<?>[]{Context.class}, mContext));
    }

    @Override
    public FaceDevice getFaceDevice() {
        return once("faceDevice", () -> new FaceDeviceImpl(mContext));
    }

    @Override
    public PinPad getPinPad() {
        return once("pinPad", () -> construct("com.dorvovan.oaf.apiv3.device.pinpad.PinPadImpl",
                new Class<?>[]{Context.class}, mContext));
    }

    @Override
    public EmvHandler getEmvHandler(String appId) {
        // Each id gets its own handler: "pay" maps to "emvHandler/pay", and a later call with
        // "pay" returns that same handler.
        return once("emvHandler/" + appId, () -> construct("com.dorvovan.oaf.apiv3.emv.EmvHandlerImpl",
                new Class<?>[]{Context.class, String.class}, mContext, appId));
    }

    /** The component kept under the key, made by the factory on first use. */
    @SuppressWarnings("unchecked")
    private synchronized <T> T once(String key, Supplier<T> factory) {
        // The method is synchronized, so two threads asking for the same key cannot both build it;
        // the second waits, then finds the stored one.
        Object component = mComponents.get(key);
        if (component == null) {
            // If the factory throws, nothing is stored and the next call tries again.
            component = factory.get();
            // A null from the factory is stored but reads as absent, so it is rebuilt on the next
            // call.
            mComponents.put(key, component);
        }
        // T is inferred from the getter's return type; the keys differ per getter, so the cast
        // matches what was stored.
        return (T) component;
    }

    /** A new instance of the class through its declared constructor with these parameter types. */
    @SuppressWarnings("unchecked")
    private static <T> T construct(String className, Class<?>[] types, Object... args) {
        try {
            // getDeclaredConstructor also finds non-public constructors, but the types must match
            // exactly, e.g. Context.class for a Context parameter, or NoSuchMethodException
            // follows.
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(types);
            // Without this, calling a package-private constructor from this package fails with
            // IllegalAccessException.
            constructor.setAccessible(true);
            // The args must follow the order of the types; an int port is passed boxed and unboxed
            // by newInstance.
            return (T) constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            // Covers a missing class or constructor, denied access and a constructor that threw
            // (wrapped as InvocationTargetException); callers get an unchecked exception with the
            // cause attached.
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
