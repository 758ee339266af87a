/*
 * Internal channel from the DEX workers back to DexLibrary: a failed step is reported as a
 * response, which DexLibrary sends on to its listener.
 */
package com.dorvovan.dexlib;

interface CallbackInterno {
    void sendErrorResponse(ResponseJson params);
}
