/*
 * Listener for DexLibrary's responses; each one is a pretty-printed JSON string, delivered on the
 * thread that issued the command.
 */
package com.dorvovan.dexlib;

public interface ICallbackListeners {
    void listenerResponseCommand(String response);
}
