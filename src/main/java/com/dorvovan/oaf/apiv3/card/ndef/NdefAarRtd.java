/*
 * An Android application record naming the package that handles the tag.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

public class NdefAarRtd {

    private final String packageName;

    public NdefAarRtd(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
