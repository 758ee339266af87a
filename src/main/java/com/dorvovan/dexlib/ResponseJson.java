/*
 * Holds the fields of one response and converts them to a Gson JsonObject whose keys depend on the
 * command. Every field starts as an empty string, so unset fields appear as "" rather than being
 * missing or null.
 */
package com.dorvovan.dexlib;

import com.google.gson.JsonObject;

public class ResponseJson {

    private String codResponese = "";
    private String status = "";
    private String msg = "";
    private String command = "";
    private String dexMode = "";
    private String auditdata = "";

    /**
     * Caches the built object; once it is set, later setter calls do not change what
     * responseToJson returns.
     */
    protected JsonObject retorno;

    public String getCodResponese() {
        return codResponese;
    }

    public void setCodResponese(String codResponese) {
        this.codResponese = codResponese;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getDexMode() {
        return dexMode;
    }

    public void setDexMode(String dexmode) {
        this.dexMode = dexmode;
    }

    public String getAuditData() {
        return auditdata;
    }

    public void setAuditData(String auditdata) {
        this.auditdata = auditdata;
    }


    public JsonObject responseToJson() {
        // The object is built only on the first call, so every field must be set before
        // converting.
        if (retorno == null) {
            retorno = new JsonObject();
            // A null command throws here, and a command other than the three names gives an empty
            // object.
            if(command.equals("INIT")){
                // INIT gets four keys, while GET_AUDIT_DATA and CONFIG_AUDIT_DATA add dexMode and
                // auditData, which stay "" unless set, e.g. a CONFIG_AUDIT_DATA error has an empty
                // auditData.
                retorno.addProperty("codResponse", codResponese);
                retorno.addProperty("status", status);
                retorno.addProperty("msg", msg);
                retorno.addProperty("command", command);
            }else if(command.equals("GET_AUDIT_DATA")){
                retorno.addProperty("codResponse", codResponese);
                retorno.addProperty("status", status);
                retorno.addProperty("msg", msg);
                retorno.addProperty("command", command);
                retorno.addProperty("dexMode", dexMode);
                retorno.addProperty("auditData", auditdata);
            }else if(command.equals("CONFIG_AUDIT_DATA")){
                retorno.addProperty("codResponse", codResponese);
                retorno.addProperty("status", status);
                retorno.addProperty("msg", msg);
                retorno.addProperty("command", command);
                retorno.addProperty("dexMode", dexMode);
                retorno.addProperty("auditData", auditdata);
            }
        }

        return retorno;
    }
}
