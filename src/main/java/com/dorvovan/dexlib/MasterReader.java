/*
 * Runs an audit read as three steps on a fresh DexProtocol: a handshake with this side as master,
 * a second with the other side as master, then the data exchange from the other side. Each step
 * reports failure by returning the string "false". The first failure sends an error response
 * through the callback and stops the sequence, so read returns either the exchanged content or
 * "false".
 */
package com.dorvovan.dexlib;

import com.dorvovan.dexlib.DexProtocol.DexProtocol;
import com.dorvovan.dexlib.DexProtocol.DexProtocolSend;
import com.dorvovan.dexlib.error.ERROR_CODE;
import com.dorvovan.dexlib.error.ErrorResponse;

public class MasterReader {

    private CallbackInterno callback;
    private String content;

    private String handShakeData;
    private DexProtocolSend dps;
    DexProtocol handshaker;
    /**
     * Every step result is compared with this value, so content equal to "false" would be treated
     * as a failure.
     */
    private String Falses = "false";
    private String Trues = "true";

    public MasterReader(DexProtocolSend DPS, String handShakeData, CallbackInterno callback ) {
        this.handShakeData = handShakeData;
        this.dps = DPS;
        this.callback = callback;
    }

    public String read() {

        // A new protocol object is made on each read, so nothing from an earlier read is reused,
        // and onFinish acts on the latest one.
        handshaker = new DexProtocol(dps, handShakeData);

        String resultDCMaster_Function = handshaker.firstHandshakeDCMaster();
        //hand Shake status
        if (resultDCMaster_Function.equals(Falses)) {

            ResponseJson responseJToJson1;
            responseJToJson1 = new ResponseJson();
            responseJToJson1.setCodResponese("-1");
            responseJToJson1.setMsg(ErrorResponse.getDescription(ERROR_CODE.Master_handshake_Fail));
            // The status holds the error code turned to text, while the message holds its
            // description from ErrorResponse.
            responseJToJson1.setStatus(String.valueOf(ERROR_CODE.Master_handshake_Fail));
            responseJToJson1.setCommand("GET_AUDIT_DATA");
            callback.sendErrorResponse(responseJToJson1);

            return Falses;
        } else {
            // Reached only after the first handshake succeeds; each later step depends on the one
            // before.
            String resultGetserial = handshaker.secondHandshakeVMDMaster();
            if (resultGetserial.equals(Falses)) {
                ResponseJson responseJToJson1;
                responseJToJson1 = new ResponseJson();
                responseJToJson1.setCodResponese("-1");
                responseJToJson1.setMsg(ErrorResponse.getDescription(ERROR_CODE.Slave_handshake_Fail));
                responseJToJson1.setStatus(String.valueOf(ERROR_CODE.Slave_handshake_Fail));
                responseJToJson1.setCommand("GET_AUDIT_DATA");
                callback.sendErrorResponse(responseJToJson1);

                return Falses;
            } else {
                //Start Data Exchange
                content = handshaker.VMD2DCExchange();
                if (content.equals(Falses)) {
                    ResponseJson responseJToJson1;
                    responseJToJson1 = new ResponseJson();
                    responseJToJson1.setCodResponese("-1");
                    responseJToJson1.setMsg(ErrorResponse.getDescription(ERROR_CODE.Third_handshake_Fail));
                    responseJToJson1.setStatus(String.valueOf(ERROR_CODE.Third_handshake_Fail));
                    responseJToJson1.setCommand("GET_AUDIT_DATA");
                    callback.sendErrorResponse(responseJToJson1);

                    return Falses;
                } else {
                    return content;
                }

            }
        }
    }

    /**
     * handshaker is set only by read, so read must have run before this.
     */
    public void onFinish() {
        handshaker.onFinish();
    }

}
