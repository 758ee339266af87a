/*
 * Packages an error as a message, the command it concerns and the numeric value of an ERROR_CODE,
 * and maps ERROR_CODE constants to readable labels.
 */
package com.dorvovan.dexlib.error;

public class ErrorResponse {

    int error_code;

    String msg;
    String command;

    /**
     * The code is stored as the int from getValue, so a null errorCode throws a
     * NullPointerException here.
     */
    public ErrorResponse(String mes, ERROR_CODE errorCode, String command) {
        super();
        this.msg = mes;
        this.error_code = errorCode.getValue();
        this.command = command;
    }

    /**
     * Switching on a null enum throws NullPointerException.
     */
    public static String getDescription(ERROR_CODE error_code){
        switch (error_code) {
            case OK:
                return "OK";
            case unrecognized_Communication_ID:
                return "unrecognized_Communication_ID";
            case Unsupported_Revision_and_Level:
                return "Unsupported_Revision_and_Level";
            case Operation_conflict_try_again:
                return "Operation_conflict_try_again";
            case No_data_to_transfer:
                return "No_data_to_transfer";
            case Undefined_error:
                return "Undefined_error";
            case Manufacturer_Specific_State:
                return "Manufacturer_Specific_State";
            case Initial_ENQ_timeout_sin_respuesta_inicial_al_protocolo_DEX:
                return "Initial_ENQ_timeout_sin_respuesta_inicial_al_protocolo_DEX";
            case Master_handshake_Fail:
                return "Master_handshake_Fail";
            case Slave_handshake_Fail:
                return "Slave_handshake_Fail";
            case Third_handshake_Fail:
                return "Audit Data Handshake Fail";
            case Error_no_defined:
                return "Error_no_defined";
            // Constants with no case of their own, if any, land here.
            default:
                return "Canceled or other error";
        }
    }

}
