/*
 * Robolectric tests that press the launcher's DEX read, DEX config and pulse buttons. A loopback
 * server socket plays the vending machine: a property file routes com.0 to its port, and a script
 * on a one-thread pool talks the DEX exchange and reports what it saw and whether the launcher
 * then closed the port. The pulse test reads the GPIO levels the device layer logs.
 */
package com.dorvovan.apiv3demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dorvovan.dexlib.DexFrames.receiveBlocks;
import static com.dorvovan.dexlib.DexFrames.sendAudit;

import android.util.Log;

import com.dorvovan.dexlib.DexLibrary;
import com.dorvovan.mdbDemo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The launcher's DEX buttons against a scripted vending machine on com.0, and its pulse button. */
@RunWith(RobolectricTestRunner.class)
public class DexAndPulseButtonsTest {

    /**
     * Returns a summary of the exchange that the test compares; any exception fails the future and
     * so the test.
     */
    interface Script {
        String run(DataInputStream in, OutputStream out) throws Exception;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One thread, so one machine script runs per test.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private ServerSocket server;
    private MainActivity launcher;

    /**
     * Done before the activity is built, so the launcher creates its own DexLibrary.
     */
    @Before
    public void setUp() throws Exception {
        // other tests construct their own DexLibrary, which would replace the one DexLibUtils gets
        Field instance = DexLibrary.class.getDeclaredField("selfInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws IOException {
        // shutdownNow interrupts a script still waiting; closing the server frees the port for the
        // next test.
        pool.shutdownNow();
        if (server != null) {
            server.close();
        }
    }

    /** Runs the vending machine's script on the peer of com.0; its answer ends with how the port ended. */
    private Future<String> machine(Script script) throws Exception {
        // Port 0 picks a free port; backlog 1 and loopback only, since just the launcher connects.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        File sim = folder.newFile();
        Files.writeString(sim.toPath(), "com.0=127.0.0.1:" + server.getLocalPort() + "\n");
        // The device layer reads this property to find where com.0 goes, so the file must be
        // written first.
        System.setProperty("ddi.sim", sim.getPath());
        return pool.submit((Callable<String>) () -> {
            // The 5-second accept timeout fails a test whose button never opens the port instead
            // of hanging it; reads time out after 15 seconds.
            server.setSoTimeout(5000);
            try (Socket s = server.accept()) {
                s.setSoTimeout(15000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                String result = script.run(in, s.getOutputStream());
                // -1 means the launcher closed its end after the exchange.
                return result + (in.read() == -1 ? " disconnected" : " still open");
            }
        });
    }

    /**
     * The machine answers with two audit blocks; the launcher must log one GET_AUDIT_DATA result
     * with status 00 and both blocks joined in order.
     */
    @Test
    public void dexReadGetsTheMachinesAuditData() throws Exception {
        String block1 = "DXS*VMC0000001*VA*V0/6*1\r\nST*001*0001\r\n";
        String block2 = "SE*2*0001\r\nDXE*1*1\r\n";
        Future<String> machine = machine((in, out) -> {
            sendAudit(in, out, block1, block2);
            return "read";
        });
        // Without DEBUG the log item the test looks for is not recorded.
        ShadowLog.setLoggable("DexLibUtils", Log.DEBUG);

        launcher.findViewById(R.id.btn_dex_read).performClick();
        assertEquals("read disconnected", machine.get(30, TimeUnit.SECONDS));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DexLibUtils")) {
            // The message is JSON text, so CR and LF appear escaped and are matched as \r\n.
            logged |= item.msg.contains("\"GET_AUDIT_DATA\"") && item.msg.contains("\"status\": \"00\"")
                    && item.msg.contains("DXS*VMC0000001*VA*V0/6*1\\r\\nST*001*0001\\r\\nSE*2*0001\\r\\nDXE*1*1\\r\\n");
        }
        assertTrue(logged);
    }

    @Test
    public void dexConfigSendsTheConfigurationAfterAQuietRead() throws Exception {
        // The machine takes part in the exchange and returns the blocks it received joined into
        // one string.
        Future<String> machine = machine((in, out) -> receiveBlocks(in, out, new ArrayList<>()));

        launcher.findViewById(R.id.btn_dex_config).performClick();
        String sent = machine.get(30, TimeUnit.SECONDS);
        // The text sent starts with the DXS header and ST line and ends with the SE and DXE lines,
        // lines separated by \n.
        assertTrue(sent, sent.startsWith("DXS*XYZ1234567*VA*V0/6*1\nST*001*0001\n"));
        assertTrue(sent, sent.endsWith("SE*9*0001\nDXE*1*1 disconnected"));
    }

    /**
     * Polls the "Ddi" log every 20 ms for up to 5 seconds until 8 levels for GPIO 0 are logged,
     * then checks their order.
     */
    @Test
    public void pulseButtonSendsAPulseTrainOnGpio0() throws Exception {
        launcher.findViewById(R.id.btn_pulse).performClick();
        List<String> levels = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 5000;
        while (levels.size() < 8 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            // The list is rebuilt on each pass from every log item so far, so its size is the
            // number logged to date.
            levels.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ddi")) {
                if (item.msg.startsWith("gpio 0 level ")) {
                    levels.add(item.msg.substring("gpio 0 level ".length()));
                }
            }
        }
        assertEquals(List.of("0", "1", "0", "1", "0", "1", "0", "0"), levels);
    }
}
