/*
 * Runs one DEX audit exchange over serial port 0: `readAuditData` or `configAuditData` records the
 * requested mode in `dexType` and calls `init`, which opens the port and starts a DEX session.
 * When the library reports a successful INIT through `iCallbackListeners`, the matching read or
 * configure command runs on a new thread, and then the port is disconnected. `dexProtocolSend`
 * connects the library's byte I/O to `serialPortDriver`, so the driver must be assigned before the
 * library is created. All state is static and shared by every caller.
 */
package com.dorvovan.apiv3demo.dex;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.dexlib.DexLibrary;
import com.dorvovan.dexlib.DexProtocol.DexProtocolSend;
import com.dorvovan.dexlib.ICallbackListeners;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DexLibUtils {
    public static final Logger mLog = LoggerFactory.getLogger(DexLibUtils.class.getSimpleName());
    /**
     * Set only by a successful INIT response, and cleared after each command or on a parse error;
     * `getAuditData` and `configAuditData` do nothing while it is false.
     */
    private static boolean initSuccess = false;
    /**
     * Selects both the role passed to `dexLibrary.init` and the command sent after INIT; a value
     * other than the two handled strings opens the port but starts no session.
     */
    private static String dexType = "READ_AUDIT_DATA";
    private static SerialPortDriver serialPortDriver;
    private static DexLibrary dexLibrary;

    private static ICallbackListeners iCallbackListeners = new ICallbackListeners() {

        @Override
        public void listenerResponseCommand(String result) {
            // Only responses whose "command" is INIT are acted on; all others are just logged
            // here.
            mLog.debug("listenerResponseCommand:{}", result);
            try {
                JSONObject responseData = new JSONObject(result);
                if (responseData.optString("command").equals("INIT")) {
                    // Any status other than "00" leaves the flag false, releases the port and
                    // returns, so no command is sent for a failed INIT.
                    if (responseData.optString("status").equals("00"))
                        initSuccess = true;
                    else {
                        initSuccess = false;
                        serialPortDriver.disconnect();
                        return;
                    }
                    mLog.debug("initSuccess:{}", initSuccess);
                    switch (dexType) {
                        case "CONFIG_AUDIT_DATA":
                            configAuditData();

                            break;
                        case "READ_AUDIT_DATA":
                            getAuditData();

                            break;
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
                // A response that is not valid JSON clears the flag and is rethrown unchecked to
                // the library's calling thread.
                initSuccess = false;

                throw new RuntimeException(e);
            }
        }
    };

    private static void init(Context context) {
        // Assigned before the library is created because `dexProtocolSend` reads this static field
        // on every write and read.
        serialPortDriver = APIProxy.getDeviceEngine(context).getSerialPortDriver(0);
        dexLibrary = DexLibrary.getInstance(dexProtocolSend);
        dexLibrary.setResponseListener(iCallbackListeners);

        SerialCfgEntity serialCfgEntity = new SerialCfgEntity();
        // Opens the port at 9600 baud, 8 data bits, no parity and 1 stop bit.
        serialCfgEntity.setBaudRate(9600);
        serialCfgEntity.setDataBits(8);
        serialCfgEntity.setParity('n');
        serialCfgEntity.setStopBits(1);

        int ret = serialPortDriver.connect(serialCfgEntity);
        mLog.debug("serialPortDriver.connect ret:{}", ret);
        // The session is started only when connect returns 0; otherwise the port result is just
        // logged.
        if (ret == 0) {
            switch (dexType) {
                case "CONFIG_AUDIT_DATA":
                    // `%-10s` left-pads the identifier into a 10-character field ("UN20" plus six
                    // spaces); "S" is passed for configuration and "R" for reading.
                    dexLibrary.init(String.format("%-10s", "UN20"), "S", "R01L01");

                    break;
                case "READ_AUDIT_DATA":
                    dexLibrary.init(String.format("%-10s", "UN20"), "R", "R01L01");

                    break;
                default:
                    break;
            }
        }
    }

    private static void getAuditData() {
        mLog.debug("getAuditData initSuccess:{}", initSuccess);
        if (initSuccess) {
            // Runs on its own thread so the INIT callback returns without waiting for the command.
            // Once `executeCommand` returns, the port is closed and the flag is cleared, so the
            // next run must go through `init` again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mLog.debug("start to call getAuditData()");

                    dexLibrary.executeCommand("GET_AUDIT_DATA", null);
                    serialPortDriver.disconnect();
                    initSuccess = false;
                }
            }).start();
        }
    }

    private static void configAuditData() {
        if (initSuccess) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String dexMsg;
                    // A fixed audit payload with newline-separated segments, passed as the command
                    // argument unchanged.
                    dexMsg = "DXS*XYZ1234567*VA*V0/6*1\n" +
                            "ST*001*0001\n" +
                            "ID1******55556666\n" +
                            "PC1*COL 1*25*Mint 1\n" +
                            "PC1*COL 2*50* Mint 2\n" +
                            "PC1*COL 3*75* Mint 3\n" +
                            "PC1*COL 4*100* Mint 4\n" +
                            "PC1*COL 5*125* Mint 5\n" +
                            "G85*1234 \n" +
                            "SE*9*0001\n" +
                            "DXE*1*1";

                    dexLibrary.executeCommand("CONFIG_AUDIT_DATA", dexMsg);
                    serialPortDriver.disconnect();
                    initSuccess = false;
                }
            }).start();
        }
    }

    /**
     * Ends the library session first, then releases the port and clears the flag.
     */
    private void close() {
        dexLibrary.onFinish();
        serialPortDriver.disconnect();
        initSuccess = false;
    }

    private static final DexProtocolSend dexProtocolSend = new DexProtocolSend() {
        @Override
        public void write(byte[] bytes) {
            mLog.debug("write Data:{}", ByteUtils.byteArray2HexString(bytes));
            serialPortDriver.send(bytes, bytes.length);
        }

        @Override
        public byte[] read(int length) {
            int len = length;
            // A requested length of 0 means "whatever is available", which is read into a 256-byte
            // buffer; any other length sizes the buffer exactly.
            byte[] buffer = new byte[len == 0 ? 256 : len];
            // The recv timeout argument is 100; `len` is reused to hold the byte count actually
            // received.
            len = serialPortDriver.recv(buffer, buffer.length, 100L);
            // Returns only the received bytes, so 12 bytes received gives a 12-element array; zero
            // or a negative result returns null, which the library gets as "no data".
            if (len > 0) {
                mLog.debug("receive Data:{}", ByteUtils.byteArray2HexString(Arrays.copyOf(buffer, len)));
                return Arrays.copyOf(buffer, len);
            } else {
                return null;
            }
        }
    };

    /**
     * Only stores the mode and starts `init`; the audit data comes back asynchronously through the
     * INIT callback.
     */
    public static void readAuditData(Context ctx, String type) {
        dexType = type;
        init(ctx);
    }

    public static void configAuditData(Context ctx, String type) {
        dexType = type;
        init(ctx);
    }
}
