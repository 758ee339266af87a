// The MDB service's interface, as the client (MdbServiceManager) calls it.
package com.dorvovan.mdbservice;

import com.dorvovan.mdbservice.IPaymentCallback;
import com.dorvovan.mdbservice.ICompletionCallback;
import com.dorvovan.mdbservice.IAgeVerificationCallback;

interface IMdbServiceAidl {
    void registerCallback(IPaymentCallback paymentCallback, ICompletionCallback completionCallback);

    void unregisterCallback(IPaymentCallback paymentCallback, ICompletionCallback completionCallback);

    // paymentAppInfo: PaymentAppInfo as JSON; 0 = success
    int init(String paymentAppInfo);

    void start();

    int close();

    void reportToVMC(String data);

    long getMdbCommandReceiveTime();

    void registerAgeCallback(IAgeVerificationCallback ageVerificationCallback);

    void deleteMDBLog();
}
