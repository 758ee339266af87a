/*
 * The terminal's devices: each getter hands out one component, created once per process.
 */
package com.dorvovan.oaf.apiv3;

public interface DeviceEngine {

    DeviceInfo getDeviceInfo();
}
