// Results of a camera scan, as text, as text with its symbology, or as bytes with its symbology.
package com.dorvovan.cameradecode.aidl;

interface OnDecodeListener {
    void onDecodeResult(int retCode, String data);
    void onDecodeResult02(int retCode, String type, String data);
    void onDecodeResult03(int retCode, String type, in byte[] data);
}
