/*
 * Stand-in for the EMV kernel's application selection data (a native library's structure on the
 * real terminal): the candidate applications, their display names, and whether this is the first
 * time the cardholder is asked.
 */
package com.dorvovan.libpboc.callback;

import java.util.List;

public class AppInfo {
    private final List<CandidateAppInfo> appInfoList;
    private final List<String> appNameList;
    private final boolean firstSelect;

    public AppInfo(List<CandidateAppInfo> appInfoList, List<String> appNameList, boolean firstSelect) {
        this.appInfoList = appInfoList;
        this.appNameList = appNameList;
        this.firstSelect = firstSelect;
    }

    public List<CandidateAppInfo> getAppInfoList() {
        return appInfoList;
    }

    public List<String> getAppNameList() {
        return appNameList;
    }

    public boolean isFirstSelect() {
        return firstSelect;
    }
}
