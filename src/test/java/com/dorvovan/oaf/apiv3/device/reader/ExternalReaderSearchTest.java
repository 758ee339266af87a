package com.dorvovan.oaf.apiv3.device.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovan.external.PadPeer;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** A contactless search through the reader of the external PIN pad, a scripted pad on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ExternalReaderSearchTest {

    private PadPeer mPeer;
    private CardReader mReader;

    @After
    public void tearDown() throws Exception {
        if (mReader != null) {
            mReader.stopSearch();
            mReader.setSearchReader(ReaderTypeEnum.INNER);
        }
        ExtPinPadImpl.mCommInterface.commClose();
        mPeer.close();
    }

    @Test
    public void contactlessSearchGoesThroughTheExternalPinPad() throws Exception {
        mPeer = new PadPeer(PadPeer.PIN_PAD, ExternalReaderTest::answer).simAs("com.0");
        // the app sets up the external PIN pad before it uses its reader
        APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getExtPinPad();
        mReader = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getCardReader();
        CardSearchTest.Events events = new CardSearchTest.Events();

        assertEquals(0, mReader.setSearchReader(ReaderTypeEnum.OUTER, false));
        assertEquals(0, mReader.searchCard(new HashSet<>(Arrays.asList(CardSlotTypeEnum.RF)), 10, events));

        assertEquals("card 0", events.next(10000));
        assertEquals(CardSlotTypeEnum.RF, events.card.getCardExistslot());
        assertTrue(events.card.isICC());
        // reader off, external mode, LEDs (no beep), then power on (again while the pad is slow to
        // answer) and activate the card
        StringBuilder commands = new StringBuilder();
        for (String frame : mPeer.frames()) {
            commands.append(frame, 14, 16).append(' ');
        }
        assertTrue(commands.toString(), commands.toString().matches("43 B1 69 (40 )+41 "));
    }
}
