/*
 * Serial port driver over the terminal's Ddi serial calls. The parity character maps to the
 * driver's code as in ExtPinPadImpl: 'e' 2, 'n' 0, any other 1. recv polls the port until data
 * arrives or the timeout ends, then takes what follows at once.
 */
package com.dorvovan.oaf.apiv3.device.serialport;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrComAttr;

class SerialPortDriverImpl implements SerialPortDriver {

    private static final long POLL_MS = 5;

    private final int mPort;

    SerialPortDriverImpl(int port) {
        mPort = port;
    }

    @Override
    public int connect(SerialCfgEntity serialCfgEntity) {
        StrComAttr comAttr = new StrComAttr();
        comAttr.setBaud(serialCfgEntity.getBaudRate());
        switch (serialCfgEntity.getParity()) {
            case 'e':
                comAttr.setParity(2);
                break;
            case 'n':
                comAttr.setParity(0);
                break;
            default:
                comAttr.setParity(1);
                break;
        }
        comAttr.setDatabits(serialCfgEntity.getDataBits());
        comAttr.setStopbits(serialCfgEntity.getStopBits());
        int ret = Ddi.ddi_com_open(mPort, comAttr);
        LogUtils.debug("serial port {} open:{}", mPort, ret);
        return ret;
    }

    @Override
    public int send(byte[] data, int len) {
        return Ddi.ddi_com_write(mPort, data, len);
    }

    @Override
    public int recv(byte[] buf, int len, long timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        byte[] part = new byte[len];
        int got = 0;
        while (got < len) {
            int ret = Ddi.ddi_com_read(mPort, part, len - got);
            if (ret > 0) {
                System.arraycopy(part, 0, buf, got, ret);
                got += ret;
                continue;
            }
            // -1 means nothing arrived; any other result is an error unless data came before it
            if (ret != -1) {
                return got > 0 ? got : ret;
            }
            if (got > 0 || System.currentTimeMillis() >= deadline) {
                break;
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return got;
    }

    @Override
    public int disconnect() {
        return Ddi.ddi_com_close(mPort);
    }
}
