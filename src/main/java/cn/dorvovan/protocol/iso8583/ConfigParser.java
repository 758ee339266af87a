/*
 * Builds a MessageFactory from an XML field layout, given either a file path or an open stream.
 * parseFields walks every "field" element, turns its index, type, align, lenType and padding texts
 * into a ParseInfo through the small parse helpers, and registers it under the field index. Any
 * bad field makes the whole load return null. The bitmap slot (field 1) gets a default when the
 * layout leaves it out, because Message builds the bitmap from that entry.
 */
package cn.dorvovan.protocol.iso8583;

import android.text.TextUtils;
import android.util.Log;

import cn.dorvovan.protocol.iso8583.codec.FieldSpecUtil;
import cn.dorvovan.protocol.iso8583.codec.HexCodec;
import cn.dorvovan.protocol.iso8583.codec.XmlUtil;
import cn.dorvovan.protocol.iso8583.parseinfo.ParseInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ConfigParser {
    /**
     * A missing index text yields -1, which parseFields rejects; any other text goes straight to
     * Integer.parseInt.
     */
    private static int parseIndex(String index) {
        if (index == null) {
            return -1;
        }
        return Integer.parseInt(index);
    }

    /**
     * The length is the first part that FieldSpecUtil.splitLength returns for the type text. It is
     * -1 when the text or the split is absent, and parseFields rejects that as it does zero.
     */
    private static int parseLength(String type) {
        if (type == null) {
            return -1;
        }

        String[] typeItem = FieldSpecUtil.splitLength(type);
        if (typeItem == null) {
            return -1;
        }
        return Integer.parseInt(typeItem[0]);
    }

    /**
     * Only the letters N, H and A, in either case, map to a data type; any other letter or an
     * unsplittable type gives null, which makes parseFields fail.
     */
    private static DataType parseDataType(String type) {
        if (type == null) {
            return null;
        }

        String[] typeItem = FieldSpecUtil.splitDataType(type);
        if (typeItem == null) {
            return null;
        }

        String dataType = typeItem[0];
        if ("N".equalsIgnoreCase(dataType)) {
            return DataType.NUMERIC;
        } else if ("H".equalsIgnoreCase(dataType)) {
            return DataType.HEX;
        } else if ("A".equalsIgnoreCase(dataType)) {
            return DataType.ALPHA;
        } else {
            return null;
        }
    }

    /**
     * Only "right", in any case, gives RIGHT; null or any other text falls back to LEFT.
     */
    private static Alignment parseAlign(String align) {
        if (Alignment.RIGHT.name().equalsIgnoreCase(align)) {
            return Alignment.RIGHT;
        }
        return Alignment.LEFT;
    }

    /**
     * Unlike the alignment, matching here is case-sensitive: only "ASC" and "HEX" are recognized,
     * and everything else, including null, means BCD.
     */
    private static LenType parseLenType(String lenType) {
        if (lenType == null) {
            return LenType.BCD;
        }

        switch (lenType) {
            case "ASC":
                return LenType.ASC;
            case "HEX":
                return LenType.HEX;
            default:
                return LenType.BCD;
        }
    }

    /**
     * The padding must be exactly two hex characters, e.g. "20" becomes the byte 0x20; text of any
     * other length yields 0.
     */
    private static byte parsePadding(String padding) {
        if (padding == null) {
            return 0;
        }

        if (padding.length() != 2) {
            return 0;
        }

        return HexCodec.hexToBytes(padding)[0];
    }

    private static MessageFactory parseFields(InputStream xmlInput) {
        MessageFactory messageFactory = new MessageFactory();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlInput).getDocumentElement();
            Element[] fields = XmlUtil.getChildren(root, "field");
            if (fields == null || fields.length == 0) {
                throw new IOException("config error");
            }

            for (Element value : fields) {

                int index = parseIndex(XmlUtil.getChildText(value, "index"));
                if (index < 0) {
                    Log.e("ConfigParser", "index error->" + index);
                    return null;
                }
                DataType dataType = parseDataType(XmlUtil.getChildText(value, "type"));
                if (dataType == null) {
                    return null;
                }
                Alignment alignment = parseAlign(XmlUtil.getChildText(value, "align"));
                int len = parseLength(XmlUtil.getChildText(value, "type"));
                if (len <= 0) {
                    Log.e("ConfigParser", "len error->" + len);
                    return null;
                }
                LenType lenType = parseLenType(XmlUtil.getChildText(value, "lenType"));
                // The number of length-prefix bytes is one less than what FieldSpecUtil.lenBytesOf
                // reports, clamped at zero so that a fixed-length field gets no prefix.
                int lenBytes = FieldSpecUtil.lenBytesOf(XmlUtil.getChildText(value, "type")) - 1;
                if (lenBytes <= 0) {
                    lenBytes = 0;
                }
                boolean padding = !TextUtils.isEmpty(XmlUtil.getChildText(value, "padding"));
                ParseInfo parseInfo = ParseInfo.create(dataType, alignment, len, lenType, lenBytes, padding, padding ? parsePadding(XmlUtil.getChildText(value, "padding")) : 0);
                if (parseInfo == null) {
                    return null;
                }

                messageFactory.setParseMap(index, parseInfo);
            }

            // Message.buildBitmap reads entry 1, so a missing one is filled with an 8-byte,
            // left-aligned hex bitmap with no length prefix.
            if (messageFactory.getParseMap().get(1) == null) {
                messageFactory.setParseMap(1, ParseInfo.create(DataType.HEX, Alignment.LEFT, 8, LenType.HEX, 0, false, (byte) 0));
            }
            return messageFactory;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the path does not exist or the layout fails to parse; the stream it opens
     * is closed after a normal parse.
     */
    public static MessageFactory creatFromConfig(String config) {
        File xml = new File(config);
        if (!xml.exists()) {
            Log.e("ConfigParser", "file not exists");
            return null;
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(xml);
            MessageFactory messageFactory = parseFields(inputStream);
            inputStream.close();
            return messageFactory;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The caller keeps ownership of the stream; it is not closed here.
     */
    public static MessageFactory creatFromStream(InputStream inputStream) {
        return parseFields(inputStream);
    }
}
