/*
 * Turns command strings into DEX exchanges and reports each result as a pretty-printed JSON string
 * to one listener. init stores the handshake string and must run before reads or writes, because
 * MasterReader and MasterWriter take its current value, which starts empty. GET_AUDIT_DATA runs a
 * MasterReader and broadcasts the data on success; CONFIG_AUDIT_DATA runs a MasterWriter with the
 * given message. Errors raised by the workers come back through sendErrorResponse and take the
 * same broadcast path as successes.
 */
package com.dorvovan.dexlib;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.dorvovan.dexlib.DexProtocol.DexProtocolSend;

/**
 * Esta classe trata as operações da dexlib; atualmente apenas o modo auditdata é suportado.
 * Basicamente, fará as configurações necessárias para uso do modo auditdata.
 **/

/**
 *  Modelos das macro de retorno:
 * - INIT:
 *     {
 *         "codResponse": "string",
 *         "status": "string",
 *         "msg": "string",
 *         "command": "string",
 *     }
 * - auditdata:
 *     {
 *         "codResponse": "string",
 *         "status": "string",
 *         "msg": "string",
 *         "command": "string",
 *         "dexMode": "string",
 *         "auditData": "string",
 *     }
 * */

public class DexLibrary implements CallbackInterno {
    DexProtocolSend dps;
    /**
     * Holds the last constructed instance; the constructor sets it, so creating a second
     * DexLibrary directly replaces what getInstance returns.
     */
    private static DexLibrary selfInstance;
    private ICallbackListeners callback;
    private MasterReader masterReader;
    private MasterWriter masterWriter;
    /**
     * Stays empty until init runs, and workers built before then handshake with the empty string.
     */
    private String handShakeData = "";

    Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public DexLibrary(DexProtocolSend dps) {
        this.dps = dps;
        selfInstance = this;
    }

    /**
     * The argument is used only on the first call; later calls return the existing instance with
     * its original sender.
     */
    public static DexLibrary getInstance(DexProtocolSend dps) {
        if (selfInstance == null)
            selfInstance = new DexLibrary(dps);

        return selfInstance;
    }



    //Listener das Respostas dos Comandos.
    public void setResponseListener(ICallbackListeners callback) {
        this.callback = callback;
    }

    //Executar os comandos
    public void executeCommand(String command, String dexMsg) {
        // A null command throws NullPointerException from the String switch; any other unlisted
        // command is ignored and no response is sent.
        switch (command) {

            case "GET_AUDIT_DATA":
                getAuditData();
                break;

            case "CONFIG_AUDIT_DATA":
                write(dexMsg);
                break;
        }
    }

    private void getAuditData() {
        masterReader = new MasterReader(dps, handShakeData, this);
        String content = masterReader.read();


        // "false" means the reader has already broadcast an error through sendErrorResponse, so
        // returning here avoids a second response.
        if (content.equals("false")) {
            return;
        }

        ResponseJson responseJToJson;
        responseJToJson = new ResponseJson();
        responseJToJson.setCodResponese("0");
        responseJToJson.setMsg("Message was successful");
        responseJToJson.setStatus("00");
        responseJToJson.setCommand("GET_AUDIT_DATA");
        responseJToJson.setAuditData(content);
        JsonObject response = responseJToJson.responseToJson();
        String newResponse = gson.toJson(response);
        _broadcastResponse(newResponse);

    }

    public void init(String communicationID, String operationRequest, String revision_level) {
        // The parts are joined with no separator, e.g. "12", "R" and "01" give "12R01".
        handShakeData = (communicationID + operationRequest + revision_level);

        ResponseJson responseJToJson;
        responseJToJson = new ResponseJson();
        responseJToJson.setCodResponese("0");
        responseJToJson.setMsg("Message was successful");
        responseJToJson.setStatus("00");
        responseJToJson.setDexMode(operationRequest);
        responseJToJson.setCommand("INIT");
        JsonObject response = responseJToJson.responseToJson();
        String newResponse = gson.toJson(response);
        _broadcastResponse(newResponse);
    }

    private void write(String params) {
        // Null or empty input is answered at once with code 9 and status FF, and no handshake is
        // attempted.
        if (params == null || params.isEmpty()) {
            ResponseJson responseJToJson;
            responseJToJson = new ResponseJson();
            responseJToJson.setCodResponese("9");
            responseJToJson.setMsg("Parameter is empty");
            responseJToJson.setStatus("FF");
            responseJToJson.setDexMode("S");
            responseJToJson.setCommand("CONFIG_AUDIT_DATA");
            sendErrorResponse(responseJToJson);
            return;
        }

        Log.d("DexLibrary", "start to CONFIG_AUDIT_DATA:\n" + params);
        masterWriter = new MasterWriter(dps, handShakeData, this);
        // From here on a failed handshake is only logged by MasterWriter, so the listener gets no
        // response.
        masterWriter.write(params);

    }

    private void _broadcastResponse(String response) {
        // With no listener set, responses are dropped.
        if (callback != null) {
            callback.listenerResponseCommand(response);
        }

    }

    @Override
    public void sendErrorResponse(ResponseJson params) {
        JsonObject response = params.responseToJson();
        String newResponse = gson.toJson(response);
        _broadcastResponse(newResponse);
    }

    public void onFinish() {
        // Each worker stays null until its first command, so only workers that have run are
        // finished.
        if(masterWriter != null) {
            masterWriter.onFinish();
        }
        if(masterReader != null) {
            masterReader.onFinish();
        }
    }

}
