/*
 * Error codes of a DEX session. The first values are the response codes a DEX peer sends in its
 * handshake block (00 to 04, undefined, 90 and up manufacturer specific); the ones from 100 up
 * are this library's own handshake and timeout failures.
 */
package com.dorvovan.dexlib.error;

public enum ERROR_CODE {
    OK(0),
    unrecognized_Communication_ID(1),
    Unsupported_Revision_and_Level(2),
    Operation_conflict_try_again(3),
    No_data_to_transfer(4),
    Undefined_error(5),
    Manufacturer_Specific_State(90),
    Initial_ENQ_timeout_sin_respuesta_inicial_al_protocolo_DEX(100),
    Master_handshake_Fail(101),
    Slave_handshake_Fail(102),
    Third_handshake_Fail(103),
    Error_no_defined(199);

    private final int value;

    ERROR_CODE(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
