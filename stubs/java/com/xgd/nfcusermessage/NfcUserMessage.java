/*
 * Stand-in for the NDEF builder library. It builds the NDEF message with android.nfc.NdefRecord
 * and NdefMessage and lays it out as the memory image of an NFC Forum tag:
 * - type 2: pages 0-2 (UID, internal and lock bytes) zero, page 3 the capability container
 *   E1 10 <data area size / 8> 00, then from page 4 the NDEF message TLV (03, length in one byte
 *   or FF and two bytes, message) and the terminator TLV FE, the data area at least 48 bytes, a
 *   multiple of 8;
 * - type 4: the capability container file (15 bytes: CCLEN 000F, version 20, MLe 003B, MLc 0034,
 *   NDEF file control TLV 04 06 E104 <max size> 00 FF) followed by the NDEF file (NLEN, message).
 * Any other tag type, or a message too large for the type, gives null.
 */
package com.xgd.nfcusermessage;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class NfcUserMessage {

    /** One text record. */
    public byte[] getNfcTextData(int tagType, int encode, String languageCode, String text) {
        return image(tagType, new NdefMessage(textRecord(encode, languageCode, text)));
    }

    /** One URI record. */
    public byte[] getNfcUriData(int tagType, int uriProtocol, String uri) {
        return image(tagType, new NdefMessage(uriRecord(uriProtocol, uri)));
    }

    /**
     * The amount as a text record, the activity to start as the external record
     * "<package>:activity" (and its data as "<package>:data" when given), then the AAR.
     */
    public byte[] getAppWithAmtData(int tagType, String amt, String languageCodeAmt, String activityFullName, String activityData, String packageName) {
        List<NdefRecord> records = new ArrayList<>();
        records.add(textRecord(0, languageCodeAmt == null ? "" : languageCodeAmt, amt));
        records.add(NdefRecord.createExternal(packageName, "activity", utf8(activityFullName)));
        if (activityData != null && !activityData.isEmpty()) {
            records.add(NdefRecord.createExternal(packageName, "data", utf8(activityData)));
        }
        records.add(NdefRecord.createApplicationRecord(packageName));
        return image(tagType, new NdefMessage(records.toArray(new NdefRecord[0])));
    }

    /** The texts, URIs and custom records in that order, the AARs last; null if there are none. */
    public byte[] getNfcUserMessage(int tagType, NfcUserMessageRecord record) {
        List<NdefRecord> records = new ArrayList<>();
        if (record.textArray != null) {
            for (TextNdefRtd text : record.textArray) {
                records.add(textRecord(text.encode, text.languageCode, text.text));
            }
        }
        if (record.uriArray != null) {
            for (UriNdefRtd uri : record.uriArray) {
                records.add(uriRecord(uri.uiProtocol, uri.uri));
            }
        }
        if (record.customArray != null) {
            for (CustomNdefRecord custom : record.customArray) {
                records.add(new NdefRecord(custom.tnf, custom.type, custom.id, custom.payLoad));
            }
        }
        if (record.AarArray != null) {
            for (AarNdefRtd aar : record.AarArray) {
                records.add(NdefRecord.createApplicationRecord(aar.packageName));
            }
        }
        if (records.isEmpty()) {
            return null;
        }
        return image(tagType, new NdefMessage(records.toArray(new NdefRecord[0])));
    }

    /** Status byte (bit 7 set for UTF-16, language code length), language code, text. */
    private static NdefRecord textRecord(int encode, String languageCode, String text) {
        byte[] language = languageCode.getBytes(StandardCharsets.US_ASCII);
        Charset charset = encode == 1 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8;
        byte[] body = text.getBytes(charset);
        byte[] payload = new byte[1 + language.length + body.length];
        payload[0] = (byte) ((encode == 1 ? 0x80 : 0x00) | (language.length & 0x3F));
        System.arraycopy(language, 0, payload, 1, language.length);
        System.arraycopy(body, 0, payload, 1 + language.length, body.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    /** Identifier code, then the URI in UTF-8. */
    private static NdefRecord uriRecord(int uriProtocol, String uri) {
        byte[] body = utf8(uri);
        byte[] payload = new byte[1 + body.length];
        payload[0] = (byte) uriProtocol;
        System.arraycopy(body, 0, payload, 1, body.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload);
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] image(int tagType, NdefMessage message) {
        byte[] ndef = message.toByteArray();
        if (tagType == 2) {
            return type2Image(ndef);
        }
        if (tagType == 4) {
            return type4Image(ndef);
        }
        return null;
    }

    private static byte[] type2Image(byte[] ndef) {
        int lengthBytes = ndef.length < 0xFF ? 1 : 3;
        int tlv = 1 + lengthBytes + ndef.length + 1;
        int dataSize = Math.max(48, (tlv + 7) / 8 * 8);
        if (dataSize / 8 > 0xFF) {
            return null;
        }
        byte[] image = new byte[16 + dataSize];
        image[12] = (byte) 0xE1;
        image[13] = 0x10;
        image[14] = (byte) (dataSize / 8);
        int offset = 16;
        image[offset++] = 0x03;
        if (lengthBytes == 1) {
            image[offset++] = (byte) ndef.length;
        } else {
            image[offset++] = (byte) 0xFF;
            image[offset++] = (byte) (ndef.length >> 8);
            image[offset++] = (byte) ndef.length;
        }
        System.arraycopy(ndef, 0, image, offset, ndef.length);
        image[offset + ndef.length] = (byte) 0xFE;
        return image;
    }

    private static byte[] type4Image(byte[] ndef) {
        int fileSize = 2 + ndef.length;
        if (fileSize > 0xFFFE) {
            return null;
        }
        byte[] image = new byte[15 + fileSize];
        byte[] cc = {0x00, 0x0F, 0x20, 0x00, 0x3B, 0x00, 0x34, 0x04, 0x06, (byte) 0xE1, 0x04,
                (byte) (fileSize >> 8), (byte) fileSize, 0x00, (byte) 0xFF};
        System.arraycopy(cc, 0, image, 0, cc.length);
        image[15] = (byte) (ndef.length >> 8);
        image[16] = (byte) ndef.length;
        System.arraycopy(ndef, 0, image, 17, ndef.length);
        return image;
    }
}
