/*
 * Tests that creating the device engine records this app and its SDK version in the terminal
 * registry file and reports the device model. setUp removes the registry and clears the cached
 * static engine, so each test sees a first creation. tearDown deletes the registry and any folders
 * setUp had to make. The second test pre-fills the registry to check that the app's old record is
 * replaced while other apps' records are kept.
 */
package com.dorvovan.oaf.apiv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class APIProxyTest {

    /** The terminal's SDK registry; its folder is made for the test where the host lacks it. */
    private static final File REGISTRY = new File("/private/config/DorvovanSmartSDKInfo.txt");

    private File mMadeDir;

    @Before
    public void setUp() throws Exception {
        // Walks up from the registry folder to the highest missing ancestor. If /private exists
        // but /private/config does not, dir stops at /private/config. If the folder already
        // exists, dir is that folder and mMadeDir stays null.
        File dir = REGISTRY.getParentFile();
        while (!dir.getParentFile().exists()) {
            dir = dir.getParentFile();
        }
        if (!dir.exists()) {
            mMadeDir = dir;
        }
        REGISTRY.getParentFile().mkdirs();
        // Deleting the registry makes this test's engine write a fresh file.
        REGISTRY.delete();
        // the engine of an earlier test in this process would hide the first creation
        Field engine = APIProxy.class.getDeclaredField("sDeviceEngine");
        engine.setAccessible(true);
        engine.set(null, null);
    }

    @After
    public void tearDown() {
        REGISTRY.delete();
        if (mMadeDir != null) {
            // The registry folder goes first, because File.delete does not remove a folder that
            // still holds entries, and mMadeDir may be its parent.
            REGISTRY.getParentFile().delete();
            mMadeDir.delete();
        }
    }

    @Test
    public void engineRecordsTheAppAndTellsTheModel() {
        DeviceEngine engine = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication());
        // A later call, even with a null context, returns the cached engine.
        assertSame(engine, APIProxy.getDeviceEngine(null));

        List<DorvovanSdkVersion.SmartSDKInfo> infos =
                new DorvovanSdkVersion().getDorvovanPackageUtil().getInfosList();
        assertEquals(1, infos.size());
        assertEquals("com.dorvovan.mdbdemo", infos.get(0).getpName());
        assertEquals("3.08.011", infos.get(0).getsVersion());

        // The system property ro.xgd.type set to N6S must be reported as model N6.
        ShadowSystemProperties.override("ro.xgd.type", "N6S");
        assertEquals("N6", engine.getDeviceInfo().getModel());
    }

    @Test
    public void registryReplacesTheAppsOldRecordAndKeepsOthers() throws Exception {
        // Seeds an older record for this app and a record for another app that carries rfu1.
        Files.write(REGISTRY.toPath(), ("{\"SmartSDKInfo\":["
                + "{\"packageName\":\"com.dorvovan.mdbdemo\",\"sdkVersion\":\"3.00.001\"},"
                + "{\"packageName\":\"other.app\",\"sdkVersion\":\"2.0\",\"rfu1\":\"x\"}]}")
                .getBytes(StandardCharsets.UTF_8));

        APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication());

        List<DorvovanSdkVersion.SmartSDKInfo> infos =
                new DorvovanSdkVersion().getDorvovanPackageUtil().getInfosList();
        // Two records remain: the other app's record first with its rfu1 kept and rfu2 null, then
        // this app's record moved to the end with the new version.
        assertEquals(2, infos.size());
        assertEquals("other.app", infos.get(0).getpName());
        assertEquals("x", infos.get(0).getRfu1());
        assertNull(infos.get(0).getRfu2());
        assertEquals("com.dorvovan.mdbdemo", infos.get(1).getpName());
        assertEquals("3.08.011", infos.get(1).getsVersion());
    }
}
