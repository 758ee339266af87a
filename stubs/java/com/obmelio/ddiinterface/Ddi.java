/*
 * Stand-in for the terminal's native device interface (a JNI library on the real terminal). It
 * simulates one terminal. Its input is the properties file named by the system property
 * "ddi.sim", read afresh on each call, so a run or a test changes what is inserted, swiped or
 * tapped by rewriting that file. Serial ports and the MDB slot are TCP connections to a peer on
 * this machine ("com.<port>" or "mdb" = "127.0.0.1:<tcp port>"). What a person would see on the
 * device is logged with the tag "Ddi".
 */
package com.obmelio.ddiinterface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Ddi {

    static final String TAG = "Ddi";

    /** The value of the key in the ddi.sim file, or null when the file or the key is missing. */
    public static String sim(String key) {
        String path = System.getProperty("ddi.sim");
        if (path == null) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        return properties.getProperty(key);
    }

    // ---- system, serial ports, MDB and GPIO (issue 3)

    // ---- card slots: chip, contactless, magnetic stripe, SRED (issue 6)

    // ---- NFC listen mode (issue 7)

    // ---- printer (issue 8)

    // ---- secure processor, PIN pad (issues 9, 10)

    // ---- EMV support (issue 11)
}
