/*
 * Anticollision answers of an emulated NFC Forum Type 4 tag (ISO 14443-4 A).
 */
package com.dorvovan.oaf.apiv3.card.ndef;

public class T4T {

    /** The UID advertised by the next emulation; 0x08 first marks a random single-size UID. */
    public static byte[] NFCID1 = {0x08, 0x32, 0x54, 0x76};

    /** ATQA of a single-size UID, least significant byte first. */
    public byte[] SENS_RES = {0x04, 0x00};

    /** SAK: compliant with ISO 14443-4. */
    public byte SEL_RES = 0x20;

    /** ATS historical bytes. */
    public byte[] ATS_HistoricalByte = {};
}
