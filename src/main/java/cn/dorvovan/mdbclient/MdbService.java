/*
 * Declares the client-side contract for driving the remote MDB service. onStart binds and
 * initialises the service. reportToVMC forwards strings to it while connected. onClose tears the
 * session down, and the remaining calls query or adjust a running session.
 */
package cn.dorvovan.mdbclient;

import android.content.Context;

import com.dorvovan.mdbservice.IAgeVerificationCallback;
import com.dorvovan.mdbservice.ICompletionCallback;
import com.dorvovan.mdbservice.IPaymentCallback;
import com.dorvovan.mdbservice.PaymentAppInfo;

/**
 * @brief Current class serve as MDB service external interface layer
 */
public interface MdbService {

    /**
     * @param context         : from payment APP
     * @param sPaymentAppInfo : payment terminal app info (app name, app version, merchant id, terminal id, expire)
     *                        expire: service valid time, format yyyyMMddHH
     * @param iPaymentCallback: MDB communicate control related callback info
     */
    void onStart(Context context, PaymentAppInfo sPaymentAppInfo, IPaymentCallback iPaymentCallback, ICompletionCallback iCompletionCallback);

    /**
     * @param reportData string of current class callback
     */
    void reportToVMC(String reportData);

    /**
     * Undoes what onStart set up; in the implementation a later onStart binds again.
     */
    void onClose();

    /**
     * In the implementation this returns 0 whenever no timestamp could be read.
     */
    long getMDBReceiveTimestamp();

    void onInitAgeVerification(IAgeVerificationCallback iAgeVerificationallback);

    void deleteMDBLog();
}
