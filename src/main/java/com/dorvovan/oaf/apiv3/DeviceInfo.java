/*
 * What the engine tells of the terminal.
 */
package com.dorvovan.oaf.apiv3;

public class DeviceInfo {

    public String getModel() {
        return Model.getModel();
    }
}
