/*
 * Names under which dot-matrix images are stored on the external PIN pad (at most 20 UTF-8 bytes).
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public enum DotMatrixImgNameEnum {
    LOGO("logo"),
    WELCOME("welcome");

    private final String imgName;

    DotMatrixImgNameEnum(String imgName) {
        this.imgName = imgName;
    }

    public String getImgName() {
        return imgName;
    }
}
