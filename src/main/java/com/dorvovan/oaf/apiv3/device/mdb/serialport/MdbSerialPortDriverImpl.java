/*
 * Drives an MDB serial port through Ddi.ddi_general_interface. Each public call becomes a command
 * code plus a byte payload, and any non-zero native result is mapped to a negative error code,
 * with -2 kept for bad arguments. mdbOpen picks the slot from the mode and stores it in a static
 * field, which the overloads without a mode then reuse; the overloads that take a mode derive the
 * slot afresh on each call. In slave mode, writes are wrapped in a five-byte header whose fourth
 * byte comes from the device type set by mdbConfigDeviceType, unless the device model and core
 * version read once in the constructor select the path where data goes out as is. The log methods
 * share one ioctl command and are told apart by a leading sub-command.
 */
package com.dorvovan.oaf.apiv3.device.mdb.serialport;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.obmelio.ddiinterface.Ddi;

public class MdbSerialPortDriverImpl implements MdbSerialPortDriver {

    /**
     * Command codes passed as the first argument of Ddi.ddi_general_interface, one per operation;
     * each private spi_ddi_mgr_mdb_* helper uses exactly one of them.
     */
    private static final int MGR_MDB_OPEN = 0x6C70; //MDB device
    private static final int MGR_MDB_CLOSE = 0x6C71; //MDB device
    private static final int MGR_MDB_WRITE = 0x6C72; //MDB device
    private static final int MGR_MDB_READ = 0x6C73; //MDB device
    private static final int MGR_MDB_CLEAR = 0x6C74; //MDB device
    private static final int MGR_MDB_IOCTL = 0x6C75; //MDB device

    //MDB IOCTRL for ioctl subCommand parameter
    private static final int MGR_MDB_IOCTL_SET_LOG_LEVEL = 0; //set log level
    private static final int MGR_MDB_IOCTL_SET_CAPTURE_LOG = 1; //set capture log
    private static final int MGR_MDB_IOCTL_GET_LOG = 2; //get log

    /**
     * Capacity of the scratch reply buffer used by open, close, write and clear, whose reply
     * contents are never inspected.
     */
    private static final int MDB_MAX_BUF = 128;

    /**
     * Slot numbers handed to the native layer: master mode maps to 0 and any other mode to 2, both
     * in mdbOpen and in getMdbSlot.
     */
    private static final int mSlotMaster = 0; //master eSlot no
    private static final int mSlotSlave = 2; //slave eSlot no
    /**
     * Static, so it is shared by every instance; only mdbOpen assigns it, and the overloads
     * without a mode read it, so they act on whichever slot the last mdbOpen chose.
     */
    private static int mMdbSlot = mSlotSlave; //current eslot no, default is slave
    /**
     * Static and set only by mdbConfigDeviceType; it selects the fourth header byte of slave-mode
     * writes and the switch branch in mdbOpen.
     */
    private static MdbDeviceTypeEnum mMdbDeviceType = MdbDeviceTypeEnum.CASHLESS_DEVICE_1; //default MDB Cashless Device is CASHLESS_DEVICE_1

    private boolean isMdbOpen = false; //The MDB device open status

    /**
     * Compared against deviceModel and spCoreVersion to choose whether slave-mode writes are sent
     * unframed or wrapped in the header.
     */
    private static final String UN20_CORE_VERSION = "";
    private static final String MODEL_UN20 = "";
    private static final String MODEL_N62 = "";

    /**
     * Both fields are filled once in the constructor and are not refreshed afterwards.
     */
    private String spCoreVersion = "";

    private String deviceModel = "";



    /**
     * Reply buffer size for the set-log-level and set-capture-log ioctls.
     */
    private static final int MDB_LOG_MAX_BUF = 128;

    /**
     * Reads the model and core version up front; the version query may sleep 200 ms and retry
     * once, so construction can block briefly.
     */
    MdbSerialPortDriverImpl(Context context) {
        this.deviceModel = Model.getModel();
        this.spCoreVersion = getK21CoreVersion();
        LogUtils.debug("MdbSerialPortDriverImpl, deviceModel:" + deviceModel);
        LogUtils.debug("MdbSerialPortDriverImpl, spCoreVersion:" + spCoreVersion);
    }

    /**
     * Every slot, length and ioctl argument in a payload is encoded through this, so the native
     * side sees one consistent integer layout.
     */
    private byte[] IntToByte(int data) {
        return ByteUtils.intToBytes2(data);
    }

    /**
     * The payload is only the encoded slot; the reply buffers are required by the call but not
     * read. Any non-zero result is logged and reported as -4001.
     */
    private int spi_ddi_mgr_mdb_open(int nSlot) {
        int nCmd = MGR_MDB_OPEN;
        byte[] wbuf = IntToByte(nSlot);
        int[] rLen = new int[1];
        byte[] rbuf = new byte[MDB_MAX_BUF];
        int[] rStatus = new int[1];

        int ret = 0;
        int wlen = wbuf.length;

        ret = Ddi.ddi_general_interface(nCmd, wlen, wbuf, rLen, rbuf, rStatus);

        if (ret != 0) {
            LogUtils.debug(ret + "");
            return -4001;
        }
        return 0;
    }

    /**
     * Same shape as open: slot-only payload, non-zero native result becomes -4005.
     */
    private int spi_ddi_mgr_mdb_close(int nSlot) {
        int nCmd = MGR_MDB_CLOSE;
        byte[] wbuf = IntToByte(nSlot);
        int[] rLen = new int[1];
        byte[] rbuf = new byte[MDB_MAX_BUF];
        int[] rStatus = new int[1];

        int ret = 0;
        int wlen = wbuf.length;

        ret = Ddi.ddi_general_interface(nCmd, wlen, wbuf, rLen, rbuf, rStatus);

        if (ret != 0) {
            LogUtils.debug(ret + "");
            return -4005;
        }
        return 0;
    }

    /**
     * Concatenates the arrays in argument order. For example, inputs of lengths 2 and 3 give a
     * 5-byte array with the second input starting at index 2. A null element throws
     * NullPointerException when its length is read.
     */
    private byte[] byteMergerAll(byte[]... values) {
        int length_byte = 0;
        for (byte[] value : values) {
            length_byte += value.length;
        }
        byte[] all_byte = new byte[length_byte];
        int countLength = 0;
        for (byte[] b : values) {
            System.arraycopy(b, 0, all_byte, countLength, b.length);
            countLength += b.length;
        }
        return all_byte;
    }

    /**
     * Payload layout is slot, then data length, then data. Null returns -2 before any native call.
     */
    private int spi_ddi_mgr_mdb_write(int nSlot, byte[] buf) {
        if (buf == null)
            return -2;
        // An empty response (the slave-mode open responses) has nothing to send.
        if (buf.length == 0)
            return 0;

        int nCmd = MGR_MDB_WRITE;
        byte[] slotArray = IntToByte(nSlot);
        // This length field counts only the data bytes, not the slot or the length field itself.
        byte[] wlenArray = IntToByte(buf.length);
        byte[] wbuf = byteMergerAll(slotArray, wlenArray, buf);
        int[] rLen = new int[1];
        byte[] rbuf = new byte[MDB_MAX_BUF];
        int[] rStatus = new int[1];

        int ret = 0;
        int wlen = wbuf.length;

        ret = Ddi.ddi_general_interface(nCmd, wlen, wbuf, rLen, rbuf, rStatus);

        if (ret != 0) {
            LogUtils.debug(ret + "");
            return -4002;
        }
        return 0;
    }

    /**
     * read MDB data into rbuf
     *
     * @param rbuf: read buffer
     * @return the length of data read into rbuf
     */
    private int spi_ddi_mgr_mdb_read(int nSlot, byte[] rbuf) {
        // The payload carries the slot and the caller's buffer capacity, and the caller's rbuf is
        // passed straight through, so read bytes land in it directly. A null rbuf throws at
        // rbuf.length, which is why every caller checks it first.
        int nCmd = MGR_MDB_READ;
        byte[] slotArray = IntToByte(nSlot);
        byte[] wlenArray = IntToByte(rbuf.length);
        byte[] wbuf = byteMergerAll(slotArray, wlenArray);
        int[] rLen = new int[1];
        int[] rStatus = new int[1];

        int ret = 0;
        int wlen = wbuf.length;

        ret = Ddi.ddi_general_interface(nCmd, wlen, wbuf, rLen, rbuf, rStatus);

        if (ret != 0) {
            LogUtils.debug(ret + "");
            // -7 indicates that MDB was closed; it is reported as -4004 so that MDB can be re-enabled.
            if (ret == -7) {
                LogUtils.debug("===========MDB closed===============");
                return -4004;
            }
            return -4002;
        }
        // On success the result is the byte count the native layer put into rLen[0].
        return rLen[0];
    }

    /**
     * Slot-only payload; a failure becomes -4999. mdbOpen calls this and ignores the result.
     */
    private int spi_ddi_mgr_mdb_clearBuffer(int nSlot) {
        int nCmd = MGR_MDB_CLEAR;
        byte[] wbuf = IntToByte(nSlot);
        int[] rLen = new int[1];
        byte[] rbuf = new byte[MDB_MAX_BUF];
        int[] rStatus = new int[1];

        int ret = 0;
        int wlen = wbuf.length;

        ret = Ddi.ddi_general_interface(nCmd, wlen, wbuf, rLen, rbuf, rStatus);

        if (ret != 0) {
            LogUtils.debug(ret + "");
            return -4999;
        }
        return 0;
    }
    /**
     * Payload is subCommand followed by parameter, and the caller's buf receives the reply, as
     * mdbGetLog relies on. Success returns 0, not a byte count.
     */
    private int spi_ddi_mgr_mdb_ioctl(byte[] subCommand, byte[] parameter, byte[] buf) {
        if (subCommand == null || subCommand.length <= 0 || parameter == null
                || parameter.length <= 0) {
            return -2;
        }
        int nCmd = MGR_MDB_IOCTL;
        int[] rLen = new int[1];
        int[] rStatus = new int[1];
        byte[] wbuf = byteMergerAll(subCommand, parameter);
        int wlen = wbuf.length;
        LogUtils.debug(ByteUtils.byteArray2HexString(wbuf) + "");
        LogUtils.debug(wlen + "");
        int ret = Ddi.ddi_general_interface(nCmd, wlen, wbuf, rLen, buf, rStatus);
        LogUtils.debug(ret + "");
        if (ret != 0) {
            return -4999;
        }
        return 0;
    }

    @Override
    public int mdbOpen(MdbModeEnum mdbMode) {
        int ret;

        if (mdbMode == null)
            return -2;
        // The static slot is updated before the open is attempted, so even a failed open changes
        // the slot used by the overloads without a mode.
        if (mdbMode == MdbModeEnum.MDB_MODE_MASTER) {
            mMdbSlot = mSlotMaster;
        } else {
            mMdbSlot = mSlotSlave;
        }

        LogUtils.debug(mdbMode + "");
        LogUtils.debug(mMdbSlot + "");
        LogUtils.debug(mMdbDeviceType + "");

        ret = spi_ddi_mgr_mdb_open(mMdbSlot);

        if (ret != 0) {

            return ret;
        }

        // Master mode is finished once the slot is open; the clear and the device-type response
        // below happen only in slave mode.
        if (mdbMode == MdbModeEnum.MDB_MODE_MASTER) {
            // Master mode, no response is sent
            return 0;
        }
        // Slave mode, need to send response
        // Clear before send data
        spi_ddi_mgr_mdb_clearBuffer(getMdbSlot(mdbMode));
        // On this model and version path the open ends here, without the device-type write below.
        if (deviceModel.equalsIgnoreCase(MODEL_UN20) && spCoreVersion.compareTo(UN20_CORE_VERSION) < 0) {
            // Older UN20 core versions: the ACK is handled by the App
            LogUtils.debug("=========ACK process by App=========");
            return 0;
        }
        // Slave mode, send response according to device type
        switch (mMdbDeviceType) {
            // Every branch passes an empty array, and spi_ddi_mgr_mdb_write returns 0 for that
            // without a native call, so this path returns 0 whatever the device type.
            case CASHLESS_DEVICE_2:
                ret = spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), new byte[] {});
                break;
            case COIN_CHANGER:
                ret = spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), new byte[] {});
                break;
            case BILL_VALIDATOR:
                ret = spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), new byte[] {});
                break;
            default:
                ret = spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), new byte[] {});
                break;
        }

        return ret;
    }

    @Override
    public int mdbMergerWrite(byte[] buf) {
        if (buf == null || buf.length == 0)
            return -2;
        int len = buf.length;
        int index = 0;
        byte[] wbuf = new byte[2 * len];
        LogUtils.debug("mdbMergerWrite:" + ByteUtils.byteArray2HexString(buf));
        // Each data byte is preceded by a flag byte: 0x01 for the last byte, 0x00 otherwise.
        for (int i = 0; i < len; i++) {
            if (i == len - 1) {
                wbuf[index++] = 0x01;
            } else {
                wbuf[index++] = 0x00;
            }
            wbuf[index++] = buf[i];
        }

        // Sent on the slot from the last mdbOpen and never framed with the slave header, whatever
        // that mode was.
        return spi_ddi_mgr_mdb_write(mMdbSlot, wbuf);
    }

    @Override
    public int mdbWrite(byte[] buf) {
        if (buf == null || buf.length == 0)
            return -2;
        LogUtils.debug("mdbWrite buf:{} ", ByteUtils.byteArray2HexString(buf));
        return spi_ddi_mgr_mdb_write(mMdbSlot, buf);
    }

    /**
     * read MDB data into buf
     *
     * @param buf: read buffer
     * @return the length of data read into buf
     */
    @Override
    public int mdbRead(byte[] buf) {
        if (buf == null || buf.length == 0)
            return -2;
        LogUtils.debug("");
        // Unlike the overload that takes a mode, a -4004 result is returned to the caller as is,
        // with no reopen.
        return spi_ddi_mgr_mdb_read(mMdbSlot, buf);
    }

    @Override
    public int mdbClose() {
        LogUtils.debug("mdbClose");
        // Closes the slot from the last mdbOpen; the stored slot is left unchanged afterwards.
        return spi_ddi_mgr_mdb_close(mMdbSlot);
    }

    @Override
    public int mdbClearBuffer() {
        LogUtils.debug("mdbClearBuffer");
        return spi_ddi_mgr_mdb_clearBuffer(mMdbSlot);
    }

    @Override
    public int mdbMergerWrite(MdbModeEnum mdbMode, byte[] buf) {
        if (buf == null || buf.length == 0)
            return -2;
        int len = buf.length;
        int index = 0;
        byte[] wbuf = new byte[2 * len];
        LogUtils.debug("mdbMergerWrite:" + ByteUtils.byteArray2HexString(buf));
        // Each data byte is preceded by a flag byte: 0x01 for the last byte, 0x00 otherwise.
        for (int i = 0; i < len; i++) {
            if (i == len - 1) {
                wbuf[index++] = 0x01;
            } else {
                wbuf[index++] = 0x00;
            }
            wbuf[index++] = buf[i];
        }

        if (mdbMode == MdbModeEnum.MDB_MODE_MASTER) {
            return spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), wbuf);
        } else {
            if (deviceModel.equalsIgnoreCase(MODEL_UN20) && spCoreVersion.compareTo(UN20_CORE_VERSION) < 0) {
                // Older UN20 core versions: the ACK is handled by the App
                LogUtils.debug("=========ACK process by App=========");
                return spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), wbuf);
            } else {
                // The frame is three fixed bytes, a device-type byte, a length byte, then the
                // flagged data. Example: a 3-byte input becomes 6 flagged bytes, so the frame is
                // 11 bytes and requestData[4] is 6.
                byte[] requestData = new byte[5 + wbuf.length];
                requestData[0] = (byte) 0xAA;
                requestData[1] = (byte) 0x55;
                requestData[2] = (byte) 0xAA;

                // CASHLESS_DEVICE_1 and any other type not listed fall through to the default
                // byte.
                switch (mMdbDeviceType) {
                    case CASHLESS_DEVICE_2:
                        requestData[3] = (byte) 0xF5;
                        break;
                    case COIN_CHANGER:
                        requestData[3] = (byte) 0xF3;
                        break;
                    case BILL_VALIDATOR:
                        requestData[3] = (byte) 0xF4;
                        break;
                    default:
                        requestData[3] = (byte) 0xF2;
                        break;
                }
                // The length byte counts the flagged bytes, twice the caller's length, and keeps
                // only the low 8 bits of that count.
                byte dataLen = (byte) wbuf.length;
                requestData[4] = dataLen;
                System.arraycopy(wbuf, 0, requestData, 5, wbuf.length);
                LogUtils.debug("mdbWrite buf:{} ", ByteUtils.byteArray2HexString(requestData));
                return spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), requestData);
            }
        }
    }

    @Override
    public int mdbWrite(MdbModeEnum mdbMode, byte[] buf) {
        if (buf == null || buf.length == 0)
            return -2;
        LogUtils.debug("mdbWrite buf:{} ", ByteUtils.byteArray2HexString(buf));

        LogUtils.debug(mMdbSlot + "");
        LogUtils.debug(mMdbDeviceType + "");

        // Master mode: data is written as is
        if (mdbMode == MdbModeEnum.MDB_MODE_MASTER) {
            return spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), buf);
        } else {
            if (deviceModel.equalsIgnoreCase(MODEL_UN20) && spCoreVersion.compareTo(UN20_CORE_VERSION) < 0) {
                // Older UN20 core versions: the ACK is handled by the App
                LogUtils.debug("=========ACK process by App=========");
                return spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), buf);
            } else {
                // Format: Transfer Forward command + Len [1 byte] + "Data"
                byte[] requestData = new byte[5 + buf.length];
                // Example: buf {0x10, 0x20} with BILL_VALIDATOR gives the 7-byte frame AA 55 AA F4
                // 02 10 20.
                requestData[0] = (byte) 0xAA;
                requestData[1] = (byte) 0x55;
                requestData[2] = (byte) 0xAA;

                switch (mMdbDeviceType) {
                    case CASHLESS_DEVICE_2:
                        requestData[3] = (byte) 0xF5;
                        break;
                    case COIN_CHANGER:
                        requestData[3] = (byte) 0xF3;
                        break;
                    case BILL_VALIDATOR:
                        requestData[3] = (byte) 0xF4;
                        break;
                    default:
                        requestData[3] = (byte) 0xF2;
                        break;
                }
                // The one-byte field keeps only the low 8 bits of buf.length.
                byte dataLen = (byte) buf.length;
                requestData[4] = dataLen;
                System.arraycopy(buf, 0, requestData, 5, buf.length);
                LogUtils.debug("mdbWrite buf:{} ", ByteUtils.byteArray2HexString(requestData));
                return spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), requestData);
            }
        }
    }

    /**
     * read MDB data into buf
     *
     * @param buf: read buffer
     * @return the length of data read into buf
     */
    @Override
    public int mdbRead(MdbModeEnum mdbMode, byte[] buf) {
        if (buf == null || buf.length == 0)
            return -2;
        LogUtils.debug("");
        // The slot comes from the mode, so this read does not depend on an earlier mdbOpen having
        // set the static slot.
        int ret = spi_ddi_mgr_mdb_read(getMdbSlot(mdbMode), buf);
        // -4004 means that the MDB is closed, so it is re-enabled.
        if (ret == -4004) {
            // The reopen result, 0 on success, is returned in place of a byte count, so the caller
            // sees no data this round and has to read again. The reopen also resets the static
            // slot.
            return mdbOpen(mdbMode);
        }
        return ret;
    }

    @Override
    public int mdbClose(MdbModeEnum mdbMode) {
        LogUtils.debug("mdbClose");
        // Closes the slot for the given mode; the static slot is left as it is.
        return spi_ddi_mgr_mdb_close(getMdbSlot(mdbMode));
    }

    @Override
    public int mdbClearBuffer(MdbModeEnum mdbMode) {
        LogUtils.debug("mdbClearBuffer");
        return spi_ddi_mgr_mdb_clearBuffer(getMdbSlot(mdbMode));
    }

    /**
     * Pure mapping: only MDB_MODE_MASTER gives slot 0, and every other value, null included, gives
     * slot 2. The stored mMdbSlot is only logged here.
     */
    private int getMdbSlot(MdbModeEnum mdbMode) {
        int mdbSlot;
        if (mdbMode == MdbModeEnum.MDB_MODE_MASTER) {
            mdbSlot = mSlotMaster;
        } else {
            mdbSlot = mSlotSlave;
        }

        LogUtils.debug("getMdbSlot, mdbMode:" + mdbMode);
        LogUtils.debug("getMdbSlot, mMdbSlot:" + mMdbSlot);

        return mdbSlot;
    }

    @Override
    public int mdbConfigDeviceType(MdbDeviceTypeEnum mdbDeviceType) {
        if (mdbDeviceType == null)
            return -2;
        mMdbDeviceType = mdbDeviceType;
        LogUtils.debug("mdbConfigCashlessDevice, mdbCashlessDeviceType:" + mdbDeviceType);
        return 0;
    }

    @Override
    public int mdbSetLogLevel(MdbLogLevelEnum mdbLogLevel) {
        if (mdbLogLevel == null)
            return -2;
        LogUtils.debug("mdbSetLogLevel, mdbLogLevel:" + mdbLogLevel);
        byte[] subCommand = IntToByte(MGR_MDB_IOCTL_SET_LOG_LEVEL);
        byte[] parameter = IntToByte(mdbLogLevel.ordinal());
        byte[] rbuf = new byte[MDB_LOG_MAX_BUF];
        return spi_ddi_mgr_mdb_ioctl(subCommand, parameter, rbuf);
    }

    @Override
    public int mdbSetCaptureLog(MdbCaptureLogEnum mdbCaptureLog) {
        if (mdbCaptureLog == null)
            return -2;
        LogUtils.debug("mdbSetCaptureLog, mdbCaptureLog:" + mdbCaptureLog);
        byte[] subCommand = IntToByte(MGR_MDB_IOCTL_SET_CAPTURE_LOG);
        byte[] parameter = IntToByte(mdbCaptureLog.ordinal());
        byte[] rbuf = new byte[MDB_LOG_MAX_BUF];
        return spi_ddi_mgr_mdb_ioctl(subCommand, parameter, rbuf);
    }

    @Override
    public int mdbGetLog(int startPosition, int endPosition, byte[] log) {
        // Requires 0 < startPosition < endPosition. Example: 1 and 64 pass, while 0 and 64, or 64
        // and 64, return -2 without a native call.
        if (log == null || log.length == 0 || startPosition >= endPosition || startPosition <= 0)
            return -2;
        LogUtils.debug("mdbGetLog, startPosition:" + startPosition);
        LogUtils.debug("mdbGetLog, endPosition:" + endPosition);

        byte[] subCommand = IntToByte(MGR_MDB_IOCTL_GET_LOG);
        // The parameter block is the encoded start followed by the encoded end. The log bytes are
        // written into the caller's array, and the method returns 0 rather than their length.
        byte[] params = byteMergerAll(IntToByte(startPosition), IntToByte(endPosition));

        return spi_ddi_mgr_mdb_ioctl(subCommand, params, log);
    }

    /**
     * 获取K21的coreVersion信息.
     *
     * @return 返回String 类型的字符串
     */
    private String getK21CoreVersion() {
        // A fresh array is zero-filled, so whatever the firmware call leaves unwritten acts as the
        // terminator for bytearrayToCharString.
        byte lpOut [] = new byte[50];
        int ret;
        ret = Ddi.ddi_sys_get_firmwarever(lpOut, 2);
        // On -2 it waits 200 ms and retries once. The retry's result is not checked, and the
        // buffer is converted either way.
        if (ret == -2) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                LogUtils.error("getK21CoreVersion error", e);
                // Restores the interrupt flag so code further up can still see the interruption.
                Thread.currentThread().interrupt();
            }
            Ddi.ddi_sys_get_firmwarever(lpOut, 2);
        }

        String k21CoreVersion = bytearrayToCharString(lpOut);
        LogUtils.debug("k21CoreVersion:{}",k21CoreVersion);

        return k21CoreVersion;
    }

    /**
     * Builds a string from the bytes before the first zero byte. Example: {0x31, 0x2E, 0x32, 0x00,
     * 0x39} gives "1.2". Each byte is cast straight to char, so bytes from 0x80 upward are
     * sign-extended to U+FF80 through U+FFFF rather than decoded.
     */
    private String bytearrayToCharString(byte[] b)
    {
        StringBuilder strbuf = new StringBuilder();
        for(int i = 0; i < b.length; i++)
        {
            if(b[i] == 0)
            {
                break;
            }
            strbuf.append((char)b[i]);
        }
        return strbuf.toString();
    }
}
