/*
 * Settings for the camera scanner, sent to the camera decode service at initScanner. A custom
 * Bundle carries extra service keys; its "resultBytes" flag also makes still-image decode return
 * hex.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import android.os.Bundle;

import java.util.List;

public class ScannerCfgEntity {

    private Bundle customBundle;
    private boolean usedFrontCcd;
    private boolean bulkMode;
    private int interval;
    private boolean autoFocus;
    private boolean needPreview;
    /** The symbologies to enable; null enables all of them. */
    private List<SymbolEnum> symbolEnumList;

    public Bundle getCustomBundle() {
        return customBundle;
    }

    public void setCustomBundle(Bundle customBundle) {
        this.customBundle = customBundle;
    }

    public boolean isUsedFrontCcd() {
        return usedFrontCcd;
    }

    public void setUsedFrontCcd(boolean usedFrontCcd) {
        this.usedFrontCcd = usedFrontCcd;
    }

    public boolean isBulkMode() {
        return bulkMode;
    }

    public void setBulkMode(boolean bulkMode) {
        this.bulkMode = bulkMode;
    }

    /** Milliseconds between two codes in bulk mode. */
    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public boolean isNeedPreview() {
        return needPreview;
    }

    public void setNeedPreview(boolean needPreview) {
        this.needPreview = needPreview;
    }

    public List<SymbolEnum> getSymbolEnumList() {
        return symbolEnumList;
    }

    public void setSymbolEnumList(List<SymbolEnum> symbolEnumList) {
        this.symbolEnumList = symbolEnumList;
    }
}
