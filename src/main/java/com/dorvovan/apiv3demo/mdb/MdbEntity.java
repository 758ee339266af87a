/*
 * A single shared holder for what is known about the vending machine controller: brand, model,
 * status, the always-idle setting and the price limits. The instance is created lazily on the
 * first `getInstance` call, and every caller reads and writes that same object. `MdbManager` fills
 * brand and model when the controller reports them.
 */
package com.dorvovan.apiv3demo.mdb;

import cn.dorvovan.mdbclient.constant.DeviceStatus;

public class MdbEntity {
    private static MdbEntity instance = null;

    String model;
    String brand;

    DeviceStatus deviceStatus;

    boolean isAlwaysIdle;

    byte[] minPrice;
    byte[] maxPrice;

    public static MdbEntity getInstance() {
        if (instance == null) {
            instance = new MdbEntity();
        }
        return instance;
    }

    public boolean isAlwaysIdle() {
        return isAlwaysIdle;
    }

    public void setAlwaysIdle(boolean alwaysIdle) {
        isAlwaysIdle = alwaysIdle;
    }

    public byte[] getMinPrice() {
        return minPrice;
    }

    /**
     * Stores the caller's array reference itself, so later changes to that array are visible
     * through `getMinPrice`; the same applies to the max price.
     */
    public void setMinPrice(byte[] minPrice) {
        this.minPrice = minPrice;
    }

    public byte[] getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(byte[] maxPrice) {
        this.maxPrice = maxPrice;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }
}
