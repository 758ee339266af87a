/*
 * Mifare Ultralight (Ultralight C, EV1) commands on an activated contactless card. Methods that
 * return an int give 0 on success, -1 on failure and -2 for bad arguments; methods that return
 * data give null on failure.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

public interface UltralightCardHandler {

    /** GET_VERSION response. */
    byte[] getCardVersion();

    /** Ultralight C authentication with the 16-byte 3DES key. */
    int authorityForUltralightC(byte[] pwdData);

    /** EV1 PWD_AUTH with the 4-byte password; gives the 2-byte PACK. */
    byte[] authorityForUltralightEV1(byte[] pwdData);

    /** 16 bytes (four pages) from the page address. */
    byte[] read(byte address);

    /** Pages startAddress to endAddress, both included. */
    byte[] fastRead(byte startAddress, byte endAddress);

    /** Writes one 4-byte page. */
    int write(byte address, byte[] writeData);

    /** COMPATIBILITY_WRITE: 16 bytes sent, the first 4 written to the page. */
    int writeWithCompatibility(byte address, byte[] writeData);

    /** The 3-byte counter with this number. */
    byte[] readCNT(byte address);

    /** Adds value to the counter with this number. */
    int increaseCNT(byte address, int value);

    /** The 32-byte originality signature. */
    byte[] readSIG();

    /** The tearing flag of the counter with this number. */
    byte[] checkTearingEvent(byte address);

    /** VCSL with the 16-byte installation identifier and 4-byte PCD capabilities; gives the VCTID. */
    byte[] commandVCSL(byte[] IID, byte[] PCDCAPS);

    /** Sends a raw command to the card; gives its response. */
    byte[] exchangeCmd(byte[] cmdData);
}
