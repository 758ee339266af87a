package com.dorvovan.apiv3demo.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PulseManagerTest {

    /** The levels the terminal has shown on GPIO line 0 so far, waiting for count of them. */
    private static List<String> levels(int count) throws InterruptedException {
        // Gives up after 3 s. A short list is then returned and the callers' equality checks fail,
        // so a missing level ends the test rather than hanging it.
        long deadline = System.currentTimeMillis() + 3000;
        List<String> levels = new ArrayList<>();
        while (levels.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            // Cleared before each scan because the whole log is read again, not just the new
            // entries.
            levels.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ddi")) {
                if (item.msg.startsWith("gpio 0 level ")) {
                    levels.add(item.msg.substring("gpio 0 level ".length()));
                }
            }
        }
        return levels;
    }

    @Test
    public void normallyOpenPulsesDropFromTheIdleLevelForTheirDuration() throws Exception {
        PulseManager.init(RuntimeEnvironment.getApplication());

        // NC, the launcher's mode, is tested through its pulse button
        PulseManager.initPulse(PulseMode.NO);
        PulseManager.multiPulse(1, 10, 300);
        assertEquals(Arrays.asList("1", "0"), levels(2));
        // Taken when the poll first sees the low level. With 10 ms polling this lags the drop
        // slightly, so the check below allows 250 ms, not the full 300 passed to multiPulse.
        long low = System.currentTimeMillis();
        assertEquals(Arrays.asList("1", "0", "1", "1"), levels(4));
        assertTrue(System.currentTimeMillis() - low >= 250);
    }

    @Test
    public void aSecondTrainDuringAPulseEndsAtTheIdleLevel() throws Exception {
        PulseManager.init(RuntimeEnvironment.getApplication());
        PulseManager.initPulse(PulseMode.NO);
        PulseManager.multiPulse(1, 10, 300);
        assertEquals(Arrays.asList("1", "0"), levels(2));
        // a quick second tap while the first pulse is low
        PulseManager.multiPulse(1, 10, 300);
        // Seven levels, the last at 1: however the second train overlaps the first, the line must
        // finish back at its idle level.
        List<String> levels = levels(7);
        assertEquals(7, levels.size());
        assertEquals("1", levels.get(6));
    }
}
