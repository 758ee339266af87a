/*
 * How a length prefix (or a length-encoded number) is written: HEX = big-endian binary, ASC =
 * decimal ASCII digits, BCD = packed BCD.
 */
package cn.dorvovan.protocol.iso8583;

public enum LenType {
    BCD,
    ASC,
    HEX
}
