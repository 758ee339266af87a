/*
 * Robolectric tests of the MDB client session held by the MdbServiceManager singleton, run against
 * an in-process MdbService that MdbServiceHost installs. Each test drives start, close, restart or
 * client calls, then checks what the service holds and which callback events were recorded. The
 * binding to the service and its replies arrive on the main looper, so most steps are followed by
 * idle() before anything is asserted. tearDown closes the shared manager and clears the trading
 * flag, so every test starts with no session.
 */
package cn.dorvovan.mdbclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorvovan.apiv3demo.GData;
import com.dorvovan.apiv3demo.mdb.MdbManager;
import com.dorvovan.mdbservice.IAgeVerificationCallback;
import com.dorvovan.mdbservice.ICompletionCallback;
import com.dorvovan.mdbservice.IPaymentCallback;
import com.dorvovan.mdbservice.MdbService;
import com.dorvovan.mdbservice.MdbServiceHost;
import com.dorvovan.mdbservice.PaymentAppInfo;
import com.dorvovan.oaf.apiv3.Model;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MdbSessionTest {
    private Application app;
    private MdbService service;
    /**
     * Callback events in arrival order; tests compare the whole list, so an extra or reordered
     * event fails the assertion.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Records only success, failure with its code, and app update; VMC info and error reports are
     * ignored because no test here checks them.
     */
    private final ICompletionCallback completion = new ICompletionCallback.Stub() {
        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onFailure(int retCode) {
            events.add("failure " + retCode);
        }

        @Override
        public void onAppUpdate() {
            events.add("update");
        }

        @Override
        public void onNotifyVMCInfo(String brand, String model) {
        }

        @Override
        public void onReportError(int reportType, boolean status, String errorMessage) {
        }

        @Override
        public void onNotifyVMCInfo2(String brand, String model, String vmcSerialNo) {
        }
    };

    private final IPaymentCallback payment = new IPaymentCallback.Stub() {
        @Override
        public void onPaymentRequest(String request) {
            events.add("request " + request);
        }
    };

    /**
     * A fresh service is installed for every test, so state on the service side never carries
     * over.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = MdbServiceHost.install();
    }

    /**
     * The manager is a singleton that outlives the test, so it must be closed here; idle() then
     * runs the unbind that close queues.
     */
    @After
    public void tearDown() {
        MdbServiceManager.getInstance().onClose();
        GData.getInstance().setTrading(false);
        idle();
    }

    /**
     * Runs every task queued on the main looper, which is where service connections and replies
     * are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the client id is set; every other setting keeps the PaymentAppInfo default.
     */
    private static PaymentAppInfo info(String clientId) {
        PaymentAppInfo info = new PaymentAppInfo();
        info.setClientId(clientId);
        return info;
    }

    /**
     * A second start while a session runs is refused with -1003 and keeps the first settings;
     * after close the service has no callbacks left and no binding remains.
     */
    @Test
    public void startRefusesSecondStartAndCloseEndsSession() {
        MdbServiceManager manager = MdbServiceManager.getInstance();
        manager.onStart(app, info("TEST"), payment, completion);
        idle();
        assertEquals("TEST", service.getPaymentAppInfo().getClientId());
        assertTrue(service.isStarted());
        // Two callbacks are registered after the first start; close brings the count back to 0.
        assertEquals(2, service.getCallbackCount());

        manager.onStart(app, info("AGAIN"), payment, completion);
        idle();
        assertEquals(List.of("success", "failure -1003"), events);
        assertEquals("TEST", service.getPaymentAppInfo().getClientId());

        manager.onClose();
        idle();
        assertEquals(0, service.getCallbackCount());
        assertFalse(service.isStarted());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /**
     * MdbManager starts the session with the demo settings it keeps, restarts it with an equal
     * copy of them, and reacts to a replaced service package by starting again, but only when no
     * trade is running.
     */
    @Test
    public void restartAndServiceUpdateStartAgainWithSavedSettings() {
        MdbManager.initCashlessDevice(app, payment);
        idle();
        PaymentAppInfo first = service.getPaymentAppInfo();
        assertEquals("DORVOVAN DEMO", first.getClientId());
        assertEquals(Model.getModel(), first.getModel());
        assertEquals("0250", first.getCountryCode());
        assertTrue(first.isEnableAlwaysIdle());

        MdbManager.restartMdbService();
        idle();
        PaymentAppInfo second = service.getPaymentAppInfo();
        assertNotSame(first, second);
        // A new object with the same content: comparing the JSON forms checks every field without
        // relying on equals.
        assertEquals(new Gson().toJson(first), new Gson().toJson(second));
        assertTrue(service.isStarted());
        service.passPaymentRequest("{}");
        assertEquals(List.of("request {}"), events);

        // an update of the service app during a trade leaves the session alone
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.dorvovan.mdbservice"));
        GData.getInstance().setTrading(true);
        app.sendBroadcast(replaced);
        idle();
        assertSame(second, service.getPaymentAppInfo());

        GData.getInstance().setTrading(false);
        app.sendBroadcast(replaced);
        idle();
        assertNotSame(second, service.getPaymentAppInfo());
        assertTrue(service.isStarted());
    }

    /**
     * Calls made before the binding is connected fail with -1 through the completion callback,
     * work once it is connected, and fail again after close.
     */
    @Test
    public void clientCallsReachTheService() {
        MdbServiceManager manager = MdbServiceManager.getInstance();
        IAgeVerificationCallback age = new IAgeVerificationCallback.Stub() {
        };
        manager.onStart(app, info("TEST"), payment, completion);
        // not yet connected: the binding arrives on the main looper
        manager.onInitAgeVerification(age);
        // Still 0 because nothing has been sent to the VMC yet.
        assertEquals(0, manager.getMDBReceiveTimestamp());
        assertEquals(List.of("failure -1"), events);

        idle();
        manager.onInitAgeVerification(age);
        assertSame(age, service.getAgeVerificationCallback());
        long before = System.currentTimeMillis();
        // Sending a report also updates the MDB receive timestamp, so it must be at least the time
        // taken just before.
        manager.reportToVMC("{\"TYPE\":2}");
        assertEquals(List.of("{\"TYPE\":2}"), service.getReports());
        assertTrue(manager.getMDBReceiveTimestamp() >= before);

        manager.deleteMDBLog();
        assertTrue(service.getReports().isEmpty());

        manager.onClose();
        manager.onInitAgeVerification(age);
        // The start's success is delivered only on idle(), so it lands between the two failures.
        assertEquals(List.of("failure -1", "success", "failure -1"), events);
    }

    /**
     * A start refused for missing payment info (-1002) does not count as a running session, so a
     * later start is accepted; close unbinds after a failed start and after a lost connection
     * alike.
     */
    @Test
    public void failedInitStartsAgainAndCloseReleasesTheBinding() {
        MdbServiceManager manager = MdbServiceManager.getInstance();
        // no payment info: the service's init refuses it
        manager.onStart(app, null, payment, completion);
        idle();
        manager.onClose();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        manager.onStart(app, null, payment, completion);
        idle();
        manager.onStart(app, info("TEST"), payment, completion);
        idle();
        assertEquals(List.of("failure -1002", "failure -1002", "success"), events);
        assertTrue(service.isStarted());

        // the connection to the service is lost; close still releases the binding
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        manager.onClose();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
