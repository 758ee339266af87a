/*
 * Builds NDEF tag images and emulates a Type 2 or Type 4 tag that serves one of them.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

public interface CardEmulationHandler {

    /** Image with the amount as text, a record that starts the activity, and the app's AAR. */
    byte[] getNfcDataWithAmt(NfcTagTypeEnum tagType, String amt, String languageCodeAmt, String activityFullName, String activityData, String packageName);

    /** Image with one text record. */
    byte[] getNfcDataWithText(NfcTagTypeEnum tagType, String languageCode, String text);

    /** Image with one URI record; uriProtocols is the URI identifier code. */
    byte[] getNfcDataWithUri(NfcTagTypeEnum tagType, int uriProtocols, String uri);

    /** Image with the text, URI, custom and AAR records of the message. */
    byte[] getNfcDataWithUserMessage(NfcTagTypeEnum tagType, NdefUserMessageRecord ndefUserMessageRecord);

    /** Starts emulating the tag with the image for timeout seconds; 0 started, -2 bad arguments. */
    int openNfc(NfcTagTypeEnum tagType, byte[] nfcData, int timeout, OnCardEmulationListener listener);

    void closeNfc();

    /** Sets the 4-byte UID the next emulation advertises; -2 if not 4 bytes. */
    int setUid(NfcTagTypeEnum tagType, byte[] uid);
}
