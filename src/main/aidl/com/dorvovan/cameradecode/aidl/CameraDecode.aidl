// The camera decode service that ScannerImpl binds: it scans with the camera and decodes.
package com.dorvovan.cameradecode.aidl;

import android.os.Bundle;
import com.dorvovan.cameradecode.aidl.OnDecodeListener;

interface CameraDecode {
    void initScanner(in Bundle bundle);
    int startScan(int timeout, OnDecodeListener listener);
    void stopScan();
}
