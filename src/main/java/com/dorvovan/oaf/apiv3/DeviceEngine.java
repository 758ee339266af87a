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

    com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardHandler getMifareSamCardHandler();

    com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandler getUltralightCardHandler();

    com.dorvovan.oaf.apiv3.card.ndef.CardEmulationHandler getCardEmulationHandler();

    // ---- scanner, face device (issue 8)

    // ---- PIN pad (issue 9)

    // ---- EMV (issue 11)
}
