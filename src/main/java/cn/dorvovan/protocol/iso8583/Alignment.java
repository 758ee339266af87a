/*
 * Side a value sits on inside a fixed field: LEFT = value then padding, RIGHT = padding first.
 */
package cn.dorvovan.protocol.iso8583;

public enum Alignment {
    LEFT,
    RIGHT
}
