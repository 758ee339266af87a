/*
 * Version information of the external PIN pad.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

/**
 * Every field starts null and is filled only through its setter, so the getter of a version that
 * was never set returns null.
 */
public class ExtPinPadInfoEntity {
    private String bootVersion;
    private String coreVersion;
    private String appVersion;
    private String hardwareVersion;

    public String getBootVersion() {
        return bootVersion;
    }

    /**
     * Each value is kept as the string given; no format, length or null check is made here.
     */
    public void setBootVersion(String bootVersion) {
        this.bootVersion = bootVersion;
    }

    public String getCoreVersion() {
        return coreVersion;
    }

    public void setCoreVersion(String coreVersion) {
        this.coreVersion = coreVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }
}
