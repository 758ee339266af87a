/*
 * Kind of an ISO 8583 field value: NUMERIC digits packed two per byte, HEX binary given as hex
 * text, ALPHA text written one byte per character.
 */
package cn.dorvovan.protocol.iso8583;

public enum DataType {
    NUMERIC,
    HEX,
    ALPHA
}
