/*
 * Emits timed pulses on one GPIO line through the device engine's GPIO driver. init must run first
 * to get the engine and pick the line, and initPulse then sets the idle level for a mode. onePulse
 * switches to the opposite mode's level for a given time and then restores the idle mode, one pulse
 * at a time; multiPulse repeats this on a background thread with gaps. The mode, engine and line
 * are shared static state.
 */
package com.dorvovan.apiv3demo.pulse;

import android.content.Context;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioInputEnum;

/**
 * Description: Pulse output manager
 */
public class PulseManager {
    private static PulseMode pulseMode = PulseMode.NC;
    private static DeviceEngine deviceEngine;

    private static GpioInputEnum pulseOutput;


    public static void init(Context context){
        deviceEngine = APIProxy.getDeviceEngine(context);
        pulseOutput = GpioInputEnum.GPIO_INPUT_0_0;
    }

    public static void initPulse(PulseMode mode){
        pulseMode = mode;
        switch (pulseMode){
            case NC:
                // NC idles the line at level 0, and NO idles it at level 1.
                deviceEngine.getGpioDriver().setOutPutGpio(pulseOutput,0);
                break;
            case NO:
                deviceEngine.getGpioDriver().setOutPutGpio(pulseOutput,1);
                break;

        }
    }
    private static synchronized void onePulse(int duration){

        // initPulse overwrites pulseMode, so keep the idle mode to restore it afterwards; pulses
        // run one at a time, so another train's pulse never takes the flipped mode for the idle one
        PulseMode originalMode = pulseMode;
        PulseMode flippedMode = null;
        switch (pulseMode){
            case NC:
                flippedMode = PulseMode.NO;
                break;
            case NO:
                flippedMode = PulseMode.NC;
                break;

        }
        // For example, with NC idle, this writes 1 for duration ms and then writes 0 again.
        initPulse(flippedMode);

        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            // An interrupt here ends the pulsing thread with an unchecked exception.
            throw new RuntimeException(e);
        }

        initPulse(originalMode);

    }

    public static void multiPulse(int amount, final int gapMs, final int durationMs){

        // Runs off the caller's thread, so with 3 pulses of 100 ms and gaps of 200 ms the call
        // returns at once while pulsing lasts about 900 ms.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < amount; i++) {
                    onePulse(durationMs);

                    try {
                        Thread.sleep(gapMs);
                    } catch (InterruptedException e) {
                        // An interrupt during a gap skips the remaining pulses but still reaches
                        // the final restore.
                        break;
                    }
                }
                initPulse(pulseMode);
            }
        }).start();


    }

}
