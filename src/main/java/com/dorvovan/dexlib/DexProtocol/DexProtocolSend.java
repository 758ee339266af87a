/*
 * Byte transport for both exchangers; callers treat empty reads as no data.
 */
package com.dorvovan.dexlib.DexProtocol;

public interface DexProtocolSend {
    void write(byte[] data);
    byte[] read(int readLen);
}
