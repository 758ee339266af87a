// Results and events of the MDB service, as MdbManager handles them.
package com.dorvovan.mdbservice;

interface ICompletionCallback {
    void onSuccess();

    void onFailure(int retCode);

    void onAppUpdate();

    void onNotifyVMCInfo(String brand, String model);

    void onReportError(int reportType, boolean status, String errorMessage);

    void onNotifyVMCInfo2(String brand, String model, String vmcSerialNo);
}
