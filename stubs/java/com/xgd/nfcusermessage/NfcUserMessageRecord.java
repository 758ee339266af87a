/*
 * Stand-in for the NDEF builder library's user message: the records NfcUserMessage puts in one
 * NDEF message.
 */
package com.xgd.nfcusermessage;

public class NfcUserMessageRecord {

    public TextNdefRtd[] textArray;
    public UriNdefRtd[] uriArray;
    public AarNdefRtd[] AarArray;
    public CustomNdefRecord[] customArray;
}
