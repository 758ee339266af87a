/*
 * The terminal's MDB port, as bus master (the terminal is the vending machine controller) or as
 * slave (the terminal is a peripheral of the type set with mdbConfigDeviceType). The methods
 * without a mode use the slot of the last mdbOpen. Results below 0 are errors, -2 a bad argument.
 */
package com.dorvovan.oaf.apiv3.device.mdb.serialport;

public interface MdbSerialPortDriver {

    int mdbOpen(MdbModeEnum mdbMode);

    /** Writes the bytes, each led by a flag byte that is 0x01 for the last byte and 0x00 else. */
    int mdbMergerWrite(byte[] buf);

    int mdbWrite(byte[] buf);

    /** The number of bytes read into buf. */
    int mdbRead(byte[] buf);

    int mdbClose();

    int mdbClearBuffer();

    int mdbMergerWrite(MdbModeEnum mdbMode, byte[] buf);

    int mdbWrite(MdbModeEnum mdbMode, byte[] buf);

    /** The number of bytes read into buf; a closed port is opened again. */
    int mdbRead(MdbModeEnum mdbMode, byte[] buf);

    int mdbClose(MdbModeEnum mdbMode);

    int mdbClearBuffer(MdbModeEnum mdbMode);

    int mdbConfigDeviceType(MdbDeviceTypeEnum mdbDeviceType);

    int mdbSetLogLevel(MdbLogLevelEnum mdbLogLevel);

    int mdbSetCaptureLog(MdbCaptureLogEnum mdbCaptureLog);

    /** Reads the MDB log from startPosition (1 or more) to endPosition into log. */
    int mdbGetLog(int startPosition, int endPosition, byte[] log);
}
