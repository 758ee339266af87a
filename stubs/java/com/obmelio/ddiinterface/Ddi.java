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

    /**
     * Firmware version number `which` (key "firmwarever.<which>" of the sim file) as NUL-ended
     * ASCII in out: 0, -1 when the terminal has no such version, -2 for a bad argument.
     */
    public static int ddi_sys_get_firmwarever(byte[] out, int which) {
        if (out == null) {
            return -2;
        }
        String version = sim("firmwarever." + which);
        if (version == null) {
            return -1;
        }
        byte[] ascii = version.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        if (ascii.length >= out.length) {
            return -2;
        }
        System.arraycopy(ascii, 0, out, 0, ascii.length);
        out[ascii.length] = 0;
        return 0;
    }

    /** Open serial ports by number; each is a link to the peer of key "com.<port>". */
    private static final java.util.Map<Integer, SimLink> sComPorts = new java.util.HashMap<>();

    /** 0, -1 when no peer answers, -2 for bad settings. An open port stays as it is. */
    public static int ddi_com_open(int port, com.obmelio.ddiinterface.struct.StrComAttr attr) {
        if (attr == null || attr.getBaud() <= 0 || attr.getParity() < 0 || attr.getParity() > 2
                || attr.getDatabits() < 5 || attr.getDatabits() > 8
                || attr.getStopbits() < 1 || attr.getStopbits() > 2) {
            return -2;
        }
        synchronized (sComPorts) {
            if (sComPorts.containsKey(port)) {
                return 0;
            }
            SimLink link = SimLink.open(sim("com." + port));
            if (link == null) {
                return -1;
            }
            sComPorts.put(port, link);
            android.util.Log.i(TAG, "com" + port + " open " + attr.getBaud() + " "
                    + attr.getDatabits() + "NOE".charAt(attr.getParity()) + attr.getStopbits());
            return 0;
        }
    }

    /** The number of bytes sent, -1 when the port is closed or the peer gone, -2 for bad arguments. */
    public static int ddi_com_write(int port, byte[] data, int len) {
        if (data == null || len < 0 || len > data.length) {
            return -2;
        }
        synchronized (sComPorts) {
            SimLink link = sComPorts.get(port);
            if (link == null || !link.write(data, 0, len)) {
                return -1;
            }
            return len;
        }
    }

    /** The number of bytes read, -1 when nothing has arrived, -2 for bad arguments or a closed port. */
    public static int ddi_com_read(int port, byte[] data, int len) {
        if (data == null || len <= 0 || len > data.length) {
            return -2;
        }
        synchronized (sComPorts) {
            SimLink link = sComPorts.get(port);
            if (link == null) {
                return -2;
            }
            int n = link.read(data, 0, len);
            return n > 0 ? n : -1;
        }
    }

    public static int ddi_com_clear(int port) {
        synchronized (sComPorts) {
            SimLink link = sComPorts.get(port);
            if (link == null) {
                return -1;
            }
            link.clear();
            return 0;
        }
    }

    public static int ddi_com_close(int port) {
        synchronized (sComPorts) {
            SimLink link = sComPorts.remove(port);
            if (link == null) {
                return -1;
            }
            link.close();
            return 0;
        }
    }

    /** Open MDB slots (0 master, 2 slave); each is a link to the peer of key "mdb". */
    private static final java.util.Map<Integer, SimLink> sMdbSlots = new java.util.HashMap<>();
    /** The MDB log: bus traffic while capture is on, events up to the log level. */
    private static final java.io.ByteArrayOutputStream sMdbLog = new java.io.ByteArrayOutputStream();
    private static int sMdbLogLevel;
    private static boolean sMdbCapture;

    /**
     * The MDB commands: 0x6C70 open, 0x6C71 close, 0x6C72 write, 0x6C73 read, 0x6C74 clear
     * buffer, 0x6C75 ioctl. Requests are 4-byte big-endian numbers (slot, length, ioctl
     * sub-command and parameters), a write's data follows its length. 0 on success, -1 when no
     * peer answers or it is gone, -2 for a bad request, -7 when the slot is closed.
     */
    public static int ddi_general_interface(int cmd, int wlen, byte[] wbuf, int[] rLen, byte[] rbuf,
                                            int[] rStatus) {
        if (wbuf == null || wlen < 4 || wlen > wbuf.length || rLen == null || rLen.length == 0) {
            return -2;
        }
        java.nio.ByteBuffer request = java.nio.ByteBuffer.wrap(wbuf, 0, wlen);
        int first = request.getInt();
        rLen[0] = 0;
        synchronized (sMdbSlots) {
            if (cmd == 0x6C75) {
                return mdbIoctl(first, request, rLen, rbuf);
            }
            SimLink link = sMdbSlots.get(first);
            switch (cmd) {
                case 0x6C70:
                    if (link == null) {
                        link = SimLink.open(sim("mdb"));
                        if (link == null) {
                            mdbLog(1, "slot " + first + " open failed");
                            return -1;
                        }
                        sMdbSlots.put(first, link);
                        mdbLog(2, "slot " + first + " open");
                    }
                    return 0;
                case 0x6C71:
                    if (link == null) {
                        return -7;
                    }
                    sMdbSlots.remove(first).close();
                    mdbLog(2, "slot " + first + " close");
                    return 0;
                case 0x6C72:
                    if (wlen < 8 || request.getInt() != wlen - 8 || wlen == 8) {
                        return -2;
                    }
                    if (link == null) {
                        return -7;
                    }
                    if (!link.write(wbuf, 8, wlen - 8)) {
                        mdbLog(1, "slot " + first + " write failed");
                        return -1;
                    }
                    mdbTraffic(first, "> ", wbuf, 8, wlen - 8);
                    return 0;
                case 0x6C73:
                    if (wlen != 8 || rbuf == null) {
                        return -2;
                    }
                    if (link == null) {
                        return -7;
                    }
                    int n = link.read(rbuf, 0, Math.min(request.getInt(), rbuf.length));
                    if (n < 0) {
                        sMdbSlots.remove(first).close();
                        mdbLog(1, "slot " + first + " peer gone");
                        return -7;
                    }
                    mdbTraffic(first, "< ", rbuf, 0, n);
                    rLen[0] = n;
                    return 0;
                case 0x6C74:
                    if (link == null) {
                        return -7;
                    }
                    link.clear();
                    return 0;
                default:
                    return -2;
            }
        }
    }

    /** Sub-command 0 sets the log level, 1 turns capture off (0) or on, 2 returns log positions. */
    private static int mdbIoctl(int subCommand, java.nio.ByteBuffer parameters, int[] rLen, byte[] rbuf) {
        if (parameters.remaining() < 4) {
            return -2;
        }
        int value = parameters.getInt();
        switch (subCommand) {
            case 0:
                sMdbLogLevel = value;
                return 0;
            case 1:
                sMdbCapture = value != 0;
                return 0;
            case 2:
                // positions count from 1 and include both ends
                if (parameters.remaining() < 4 || rbuf == null || value < 1) {
                    return -2;
                }
                byte[] log = sMdbLog.toByteArray();
                int end = Math.min(parameters.getInt(), log.length);
                int n = Math.min(end - value + 1, rbuf.length);
                if (n > 0) {
                    System.arraycopy(log, value - 1, rbuf, 0, n);
                    rLen[0] = n;
                }
                return 0;
            default:
                return -2;
        }
    }

    private static void mdbLog(int level, String event) {
        if (level <= sMdbLogLevel) {
            byte[] line = (event + "\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            sMdbLog.write(line, 0, line.length);
        }
    }

    private static void mdbTraffic(int slot, String direction, byte[] data, int off, int len) {
        if (sMdbCapture && len > 0) {
            StringBuilder line = new StringBuilder(slot + direction);
            for (int i = off; i < off + len; i++) {
                line.append(String.format("%02X", data[i]));
            }
            byte[] ascii = line.append('\n').toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            sMdbLog.write(ascii, 0, ascii.length);
        }
    }

    /** Drives GPIO line `gpio` as an output at level 0 or 1, shown in the log: 0, -2 for bad arguments. */
    public static int ddi_gpio_set_output(int gpio, int level) {
        if (gpio < 0 || (level != 0 && level != 1)) {
            return -2;
        }
        android.util.Log.i(TAG, "gpio " + gpio + " level " + level);
        return 0;
    }

    // ---- card slots: chip, contactless, magnetic stripe, SRED (issue 6)

    // ---- NFC listen mode (issue 7)

    // ---- printer (issue 8)

    // ---- secure processor, PIN pad (issues 9, 10)

    // ---- EMV support (issue 11)
}
