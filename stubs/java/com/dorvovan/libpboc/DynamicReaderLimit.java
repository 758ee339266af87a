/*
 * Stand-in for the EMV kernel's dynamic reader limit structure (a native library's structure on
 * the real terminal): the application program ID (up to 16 bytes) it applies to, the reader
 * control byte (bit 4 transaction limit check, bit 3 CVM limit check, bit 2 floor limit check) and
 * the three limits as 6-byte BCD amounts.
 */
package com.dorvovan.libpboc;

public class DynamicReaderLimit {
    public byte appProgIDlen;
    public byte[] appProgID = new byte[16];
    public byte[] paywaveRCP = new byte[2];
    public byte[] paywaveTransLimit = new byte[6];
    public byte[] paywaveCVMLimit = new byte[6];
    public byte[] paywaveFloorLimit = new byte[6];
}
