/*
 * Robolectric tests of the launcher MainActivity against an in-process MdbService installed before
 * it is built. They press its buttons and check the JSON reports the service receives, follow
 * payment requests from the service into the authorization and vend-result screens, check VMC info
 * reaching MdbEntity, and read a card through a property file that the device layer consults on
 * each press. tearDown closes the shared MDB session and clears the trading flag between tests.
 */
package com.dorvovan.apiv3demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import cn.dorvovan.mdbclient.MdbServiceManager;

import com.dorvovan.apiv3demo.mdb.AuthorizationActivity;
import com.dorvovan.apiv3demo.mdb.MdbEntity;
import com.dorvovan.apiv3demo.mdb.VendResultActivity;
import com.dorvovan.mdbDemo.R;
import com.dorvovan.mdbservice.MdbService;
import com.dorvovan.mdbservice.MdbServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private MdbService service;
    private MainActivity launcher;

    /**
     * The service must exist before the activity is built, since the launcher may bind to it
     * during setup.
     */
    @Before
    public void setUp() {
        service = MdbServiceHost.install();
        launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        MdbServiceManager.getInstance().onClose();
        GData.getInstance().setTrading(false);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each click is followed by idle() so the binding and any posted work finish before
     * assertions.
     */
    private void click(int id) {
        launcher.findViewById(id).performClick();
        idle();
    }

    @Test
    public void appStartsAndShowsItsButtons() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DorvovanApplication);
        assertNotNull(DorvovanApplication.deviceEngine);
        // Labels and ids are matched by index, so both arrays must keep the same order.
        String[] labels = {"Start MDB", "Begin session", "Cancel session", "Remote vend", "Close MDB", "DEX read",
                "DEX config", "Pulse", "Read card"};
        int[] ids = {R.id.btn_start_mdb, R.id.btn_begin_session, R.id.btn_cancel_session, R.id.btn_remote_vend,
                R.id.btn_close_mdb, R.id.btn_dex_read, R.id.btn_dex_config, R.id.btn_pulse, R.id.btn_read_card};
        for (int i = 0; i < ids.length; i++) {
            Button button = launcher.findViewById(ids[i]);
            assertEquals(labels[i], button.getText().toString());
            assertTrue(button.isShown());
        }
        assertNotNull(launcher.getActionBar());
    }

    @Test
    public void buttonsStartSessionSendMessagesAndClose() {
        // Before Start MDB there is no session, so Begin session sends nothing.
        click(R.id.btn_begin_session);
        assertTrue(service.getReports().isEmpty());

        click(R.id.btn_start_mdb);
        assertTrue(service.isStarted());
        assertEquals("DORVOVAN DEMO", service.getPaymentAppInfo().getClientId());
        click(R.id.btn_begin_session);
        click(R.id.btn_cancel_session);
        click(R.id.btn_remote_vend);
        // Begin session, cancel and remote vend each send exactly one report, in click order.
        assertEquals(List.of("{\"TYPE\":0,\"FUNDS\":\"00C8\"}", "{\"TYPE\":2}",
                "{\"TYPE\":3,\"FUNDS\":\"00C8\",\"ITEMNUMBER\":\"0001\",\"ITEMOPTION\":\"1\"}"), service.getReports());

        click(R.id.btn_close_mdb);
        assertFalse(service.isStarted());
        assertEquals(0, service.getCallbackCount());
    }

    /**
     * A sale request (request_type 1) opens the authorization screen for a result and marks a
     * trade as running; the screen closes itself after 5 seconds, and its result becomes a TYPE 1
     * report; request_type 5 ends the trade.
     */
    @Test
    public void saleRequestIsAuthorizedAndReportedAsTradeResult() {
        click(R.id.btn_start_mdb);
        service.passPaymentRequest("{\"request_type\":1,\"order_number\":\"7\",\"order_amount\":\"0064\"}");
        ShadowActivity shadowLauncher = shadowOf(launcher);
        ShadowActivity.IntentForResult started = shadowLauncher.getNextStartedActivityForResult();
        assertEquals(AuthorizationActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("0064", started.intent.getStringExtra("order_amount"));
        assertTrue(GData.getInstance().isTrading());

        Activity authorization = Robolectric.buildActivity(AuthorizationActivity.class, started.intent).setup().get();
        // 4900 ms is not enough and 100 ms more is, so the screen closes after exactly 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(authorization.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(authorization.isFinishing());
        ShadowActivity shadowAuthorization = shadowOf(authorization);
        // Robolectric does not hand results back by itself, so the launcher gets the authorization
        // result here.
        shadowLauncher.receiveResult(started.intent, shadowAuthorization.getResultCode(),
                shadowAuthorization.getResultIntent());
        assertEquals(List.of("{\"TYPE\":1,\"TRADE_RESULT\":0,\"TRANS_RESULT_AMOUNT\":\"0064\"}"), service.getReports());

        service.passPaymentRequest("{\"request_type\":5}");
        assertFalse(GData.getInstance().isTrading());
    }

    /**
     * A vend result (request_type 4) opens the result screen with the success or failure image,
     * and the screen closes within 3 seconds; both values are checked in one loop.
     */
    @Test
    public void vendResultShowsItsImageAndCloses() {
        click(R.id.btn_start_mdb);
        for (boolean success : new boolean[] {true, false}) {
            service.passPaymentRequest("{\"request_type\":4,\"vend_result\":" + success + "}");
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(VendResultActivity.class.getName(), started.getComponent().getClassName());

            Activity vendResult = Robolectric.buildActivity(VendResultActivity.class, started).setup().get();
            Drawable shown = ((ImageView) vendResult.findViewById(R.id.iv_vend_result)).getDrawable();
            Drawable expected = vendResult.getDrawable(success ? R.mipmap.vend_success : R.mipmap.vend_failure);
            // Drawables loaded twice are different objects, so they are compared by constant
            // state.
            assertSame(expected.getConstantState(), shown.getConstantState());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(vendResult.isFinishing());
        }
    }

    /**
     * The VMC info the service reports is stored in the MdbEntity singleton.
     */
    @Test
    public void vmcInfoFromTheServiceFillsMdbEntity() {
        click(R.id.btn_start_mdb);
        service.notifyVmcInfo("ACME", "V-100");
        assertEquals("ACME", MdbEntity.getInstance().getBrand());
        assertEquals("V-100", MdbEntity.getInstance().getModel());
    }

    /**
     * Each press reads the sim file as it is then: a track 2 gives the PAN before '=', a bad
     * status gives no toast within 1.5 seconds, and an empty file gives "No card" within 15
     * seconds.
     */
    @Test
    public void readCardShowsTheCardNumberOrTheTimeout() throws Exception {
        File sim = File.createTempFile("sim", ".properties");
        sim.deleteOnExit();
        System.setProperty("ddi.sim", sim.getPath());
        Files.writeString(sim.toPath(), "mag.track2=4761739001010119=25122011143804400000\n");
        click(R.id.btn_read_card);
        assertEquals("Card: 4761739001010119", awaitToast(5000));

        // a swipe with a track error (-5999) is not passed on
        Files.writeString(sim.toPath(), "mag.track2=4761739001010119=25122011143804400000\nmag.status=000400\n");
        // Cleared so the toast of the earlier read cannot satisfy the next check.
        ShadowToast.reset();
        click(R.id.btn_read_card);
        assertNull(awaitToast(1500));

        Files.writeString(sim.toPath(), "");
        ShadowToast.reset();
        click(R.id.btn_read_card);
        assertEquals("No card", awaitToast(15000));
    }

    /**
     * Polls every 50 ms, running the main looper each time so posted toasts appear; returns null
     * if none arrives by the deadline.
     */
    private static String awaitToast(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
