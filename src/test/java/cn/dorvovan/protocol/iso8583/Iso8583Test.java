/*
 * Tests the ISO 8583 layer: ConfigParser builds a MessageFactory from an XML layout, a Message is
 * packed to bytes and compared with a known payload, optional length prefixes are checked, and
 * single fields are parsed back from given offsets. Layouts that cannot be used must give null.
 */
package cn.dorvovan.protocol.iso8583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cn.dorvovan.protocol.iso8583.codec.HexCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Iso8583Test {
    /**
     * Path relative to the working directory; the second factory loads the same layout from the
     * classpath, so both ways are covered.
     */
    private static final String LAYOUT = "src/main/resources/iso8583/layout.xml";

    // MTI, bitmap, then fields 2, 3, 4, 11, 22, 35, 41, 49, 55, 64 as the layout encodes them
    private static final String PAYLOAD = "0200" + "7020040020808201"
            + "19" + "62220212345678901230" + "000000" + "000000001000" + "000123" + "051F"
            + "18" + "6222021234567890123D2512" + "5449443030312020" + "313536"
            + "0009" + "9F0206000000001000" + "0102030405060708";

    /**
     * Several values are shorter than their fields: "1000" is packed as 000000001000, "123" as
     * 000123, and "TID001" is padded with two spaces.
     */
    private static Message message(MessageFactory factory) {
        Message msg = new Message(factory);
        msg.setMsgType("0200");
        msg.setHeader("6000030000");
        msg.setFieldValue(2, "6222021234567890123").setFieldValue(3, "000000")
                .setFieldValue(4, "1000").setFieldValue(11, "123").setFieldValue(22, "051")
                .setFieldValue(35, "6222021234567890123D2512").setFieldValue(41, "TID001")
                .setFieldValue(49, "156").setFieldValue(55, "9F0206000000001000")
                .setFieldValue(64, "0102030405060708");
        return msg;
    }

    @Test
    public void layoutBuildsMessageAndDecodesField() throws Exception {
        MessageFactory fromFile = ConfigParser.creatFromConfig(LAYOUT);
        assertNotNull(fromFile);
        assertArrayEquals(HexCodec.hexToBytes(PAYLOAD), message(fromFile).formMsg());

        MessageFactory factory;
        try (InputStream in = getClass().getResourceAsStream("/iso8583/layout.xml")) {
            factory = ConfigParser.creatFromStream(in);
        }
        Message msg = message(factory);
        // length prefix counts the 5-byte header and the 78-byte payload
        assertArrayEquals(HexCodec.hexToBytes("0053" + "6000030000" + PAYLOAD), msg.formMsg(2, LenType.HEX));
        byte[] asc = msg.formMsg(3, LenType.ASC);
        // The ASCII prefix takes the first 6 bytes and gives the same 83 in decimal digits.
        assertEquals("000083", new String(asc, 0, 6, StandardCharsets.US_ASCII));
        assertEquals(5 + 78, asc.length - 6);
        assertEquals("7020040020808201", msg.getBitmap());

        byte[] payload = msg.formMsg();
        // Offset 35 is the start of field 35: MTI 2 + bitmap 8 + field 2 (1 + 10) + field 3 (3) +
        // field 4 (6) + field 11 (3) + field 22 (2) = 35.
        Field track2 = factory.getParseMap().get(35).parseField(35, payload, 35);
        assertEquals("6222021234567890123D2512", track2.getValue());
        // 1 length byte plus 12 bytes holding 24 digits; 35 + 13 = 48 is where field 41 begins.
        assertEquals(13, track2.getConsumed());
        Field tid = factory.getParseMap().get(41).parseField(41, payload, 48);
        assertEquals("TID001  ", tid.getValue());
        // Field 2 needs 11 bytes from offset 10, but only 5 remain in the 15-byte copy, so parsing
        // gives null instead of throwing.
        assertNull(factory.getParseMap().get(2).parseField(2, Arrays.copyOf(payload, 15), 10));
    }

    /**
     * Each of these layouts must give null rather than a partly built factory, as must a path with
     * no file.
     */
    @Test
    public void badFieldInLayoutGivesNull() {
        String xml = "<iso8583><field><index>2</index><type>N..19</type></field>"
                + "<field><index>3</index><type>X6</type></field></iso8583>";
        assertNull(ConfigParser.creatFromStream(new ByteArrayInputStream(xml.getBytes())));
        assertNull(ConfigParser.creatFromStream(new ByteArrayInputStream(
                "<iso8583><field><index>2</index><type>N0</type></field></iso8583>".getBytes())));
        assertNull(ConfigParser.creatFromConfig("no/such/layout.xml"));
    }
}
