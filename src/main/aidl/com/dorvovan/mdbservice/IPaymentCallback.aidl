// Requests of the vending machine that the MDB service passes on to the payment app.
package com.dorvovan.mdbservice;

interface IPaymentCallback {
    // request: JSON object keyed by the TransParam names; request_type is a ThirdCallType value
    void onPaymentRequest(String request);
}
