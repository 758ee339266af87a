/*
 * Sends configuration data by performing the same two handshakes as the reader on a fresh
 * DexProtocol, then handing the data to a DataExchanger for the transfer from this side to the
 * other. A failed handshake is only logged and ends the call without any response to the caller.
 */
package com.dorvovan.dexlib;

import android.util.Log;

import com.dorvovan.dexlib.DexProtocol.DataExchanger;
import com.dorvovan.dexlib.DexProtocol.DexProtocol;
import com.dorvovan.dexlib.DexProtocol.DexProtocolSend;

public class MasterWriter {

    private CallbackInterno callback;
    private String TAG = "DexProtocol";

    private String handShakeData;
    private DexProtocolSend dps;
    DexProtocol handshaker;
    private DataExchanger dataExchanger;

    public MasterWriter(DexProtocolSend DPS, String handShakeData, CallbackInterno callback) {
        this.handShakeData = handShakeData;
        this.dps = DPS;
        this.callback = callback;
    }

    public void write(String data) {

        handshaker = new DexProtocol(dps, handShakeData);
        // Built before the handshakes with the same sender and handshake string, so it exists even
        // when they fail.
        dataExchanger = new DataExchanger(dps, handShakeData);

        Log.d(TAG, "start firstHandshake");
        String resultDCMaster_Function = handshaker.firstHandshakeDCMaster();
        //hand Shake status
        if (resultDCMaster_Function.equals("false")) {
            Log.d(TAG, "firstHandshake DCMaster Result false");
            return;
        }
        Log.d(TAG, "firstHandshake DCMaster Result true");
        Log.d(TAG, "start secondHandshake");
        String resultGetserial = handshaker.secondHandshakeVMDMaster();
        if (resultGetserial.equals("false")) {
            Log.d(TAG, "secondHandshake VMDMaster Result false");
            return;
        }

        Log.d(TAG, "secondHandshake VMDMaster Result true");
        Log.d(TAG, "start to config data");

        // configura a lib
        dataExchanger.DC2VMDExchange(data);

    }

    /**
     * Only drops the references; nothing on them is closed or finished.
     */
    public void onFinish() {
        handshaker = null;
        dataExchanger = null;
    }
}
