/*
 * Protocol control codes shared by the dex classes, each given as a char or byte for comparing
 * single values and as a one-byte array for sending whole; MASTER and SLAVE are plain int role
 * flags.
 */
package com.dorvovan.dexlib;

public class DEXCOMANDS {
    public static final int MASTER = 0x01;
    public static final int SLAVE = 0x00;

    /**
     * ZERO and UNO are the ASCII digits '0' and '1', not control codes.
     */
    public static final char ZERO = 0x30;
    public static final char UNO = 0x31;
    public static final char SOH2 = 0x01;
    public static final char STX2 = 0x02;
    public static final char ETX2 = 0x03;
    public static final char EOT2 = 0x04;
    public static final char ENQ2 = 0x05;
    public static final char ACK2 = 0x06;
    public static final char DLE2 = 0x10;
    public static final char NAK2 = 0x15;
    public static final char ETB2 = 0x17;
    public static final byte SYN = 0x16;
    public static final byte NULL = 0x00;
    public static final char WACK = 0x3B;


    /**
     * Each array holds the same value as the char whose name adds a 2, e.g. STX and STX2 are both
     * 0x02.
     */
    public static final byte[] SOH = new byte[]{0x01};
    public static final byte[] STX = new byte[]{0x02};
    public static final byte[] ETX = new byte[]{0x03};
    public static final byte[] EOT = new byte[]{0x04};
    public static final byte[] ENQ = new byte[]{0x05};
    public static final byte[] ACK = new byte[]{0x06};
    public static final byte[] DLE = new byte[]{0x10};
    public static final byte[] NAK = new byte[]{0x15};
    public static final byte[] ETB = new byte[]{0x17};

}
