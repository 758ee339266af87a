/*
 * Which reader serves the contactless slot: the terminal's own (INNER) or the one in the external
 * PIN pad (OUTER).
 */
package com.dorvovan.oaf.apiv3.device.reader;

public enum ReaderTypeEnum {
    INNER,
    OUTER
}
