/*
 * Drives the device engine's CardReader against a simulated terminal whose state is read from a
 * properties file named by the ddi.sim system property. setUp points the property at a fresh file,
 * and sim() replaces its content while a search is polling it. Callbacks land in Events, which
 * queues each one as a string and keeps the last card, so a test reads them in order with
 * timeouts. tearDown stops any search and resets raw mode and the extended Type B setting, so that
 * a test's settings do not carry into the next one.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEKeySchemeModeEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Card searches on the simulated terminal through the engine's card reader. */
@RunWith(RobolectricTestRunner.class)
public class CardSearchTest {
    /**
     * Card number, then '=', then expiry 2512 and service code 201, as the swipe test reads them
     * back.
     */
    private static final String TRACK2 = "4761739001010119=25122011758928889";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The file the ddi.sim property names for this test; sim() overwrites it.
     */
    private File mSim;
    private CardReader mReader;
    private final Events mEvents = new Events();

    /** Everything the listener hears, in order: "card <code>", "incorrect" or "multiple". */
    static class Events implements OnCardInfoListener {
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
        /**
         * Volatile so the test thread sees a card set by a callback that may run on another
         * thread.
         */
        volatile CardInfoEntity card;

        @Override
        public void onCardInfo(int retCode, CardInfoEntity cardInfo) {
            // Set before the event is queued, so once the test takes "card n" the card is already
            // in place.
            card = cardInfo;
            queue.add("card " + retCode);
        }

        @Override
        public void onSwipeIncorrect() {
            queue.add("incorrect");
        }

        @Override
        public void onMultipleCards() {
            queue.add("multiple");
        }

        String next(long ms) throws InterruptedException {
            // Returns null when nothing comes within the wait.
            return queue.poll(ms, TimeUnit.MILLISECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        mSim = mFolder.newFile("sim.properties");
        // Set before the reader is fetched, so the reader polls this test's file.
        System.setProperty("ddi.sim", mSim.getPath());
        mReader = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getCardReader();
    }

    @After
    public void tearDown() {
        mReader.stopSearch();
        mReader.setMagReaderRawData(false);
        mReader.setSupportExtendedTypeBCard(new CardTypeBExtendedEntity());
    }

    /** Replaces the sim file in one step, so that a poll never reads half of it. */
    private void sim(String text) throws Exception {
        // The new content is written to a separate file first and then moved over the sim file
        // atomically.
        File next = mFolder.newFile();
        Files.write(next.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        Files.move(next.toPath(), mSim.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * The timeout is in seconds: a search with 1 takes at least 1000 ms to time out.
     */
    private int search(int timeout, CardSlotTypeEnum... slots) {
        return mReader.searchCard(new HashSet<>(Arrays.asList(slots)), timeout, mEvents);
    }

    @Test
    public void swipedCardGivesTracksCardNumberExpiryServiceCodeAndIcFlag() throws Exception {
        sim("mag.track1=B4761739001010119^VISA TEST^2512201\nmag.track2=" + TRACK2 + "\n");
        // 0 only means the search started; the card comes later through the listener.
        assertEquals(0, search(5, CardSlotTypeEnum.ICC1, CardSlotTypeEnum.RF, CardSlotTypeEnum.SWIPE));

        assertEquals("card 0", mEvents.next(5000));
        CardInfoEntity card = mEvents.card;
        assertEquals(CardSlotTypeEnum.SWIPE, card.getCardExistslot());
        assertEquals("B4761739001010119^VISA TEST^2512201", card.getTk1());
        assertEquals(TRACK2, card.getTk2());
        assertNull(card.getTk3());
        // Track 2 splits at '=': the card number before it, then four digits of expiry and three
        // of service code.
        assertEquals("4761739001010119", card.getCardNo());
        assertEquals("2512", card.getExpiredDate());
        assertEquals("201", card.getServiceCode());
        // A service code beginning with 2 marks a chip card, as in ISO 7813.
        assertTrue(card.isICC());
    }

    @Test
    public void trackErrorGivesMinus5999WithTheTrackError() throws Exception {
        sim("mag.track2=" + TRACK2 + "\nmag.track3=01\nmag.status=000004\n");
        assertEquals(0, search(5, CardSlotTypeEnum.SWIPE));

        // Track 3 carries an LRC error while track 2 reads cleanly, and the whole swipe is
        // reported as -5999.
        assertEquals("card -5999", mEvents.next(5000));
        assertNull(mEvents.card.getTk2ErrInfo());
        assertEquals(TrackErrorEnum.LRC_ERROR, mEvents.card.getTk3ErrInfo());
    }

    @Test
    public void rawModeKeepsSentinelsAndSkipsParsing() throws Exception {
        // Raw mode returns the track with its ';' and '?' sentinels and parses no card number.
        mReader.setMagReaderRawData(true);
        sim("mag.track2=" + TRACK2 + "\n");
        assertEquals(0, search(5, CardSlotTypeEnum.SWIPE));

        assertEquals("card 0", mEvents.next(5000));
        assertEquals(";" + TRACK2 + "?", mEvents.card.getTk2());
        assertNull(mEvents.card.getCardNo());
    }

    @Test
    public void badSwipeIsReportedAndTheSearchGoesOn() throws Exception {
        sim("mag.bad=true\n");
        assertEquals(0, search(5, CardSlotTypeEnum.SWIPE));

        assertEquals("incorrect", mEvents.next(5000));
        sim("mag.track2=" + TRACK2 + "\n");
        String event;
        // The bad swipe may be reported more than once before the reader reads the new file, so
        // repeats are skipped.
        do {
            event = mEvents.next(5000);
        } while ("incorrect".equals(event));
        assertEquals("card 0", event);
        assertEquals("4761739001010119", mEvents.card.getCardNo());
    }

    @Test
    public void chipCardGivesIcc1() throws Exception {
        sim("icc.atr=3B6500002063CBA000\n");
        assertEquals(0, search(5, CardSlotTypeEnum.ICC1, CardSlotTypeEnum.SWIPE));

        assertEquals("card 0", mEvents.next(5000));
        assertEquals(CardSlotTypeEnum.ICC1, mEvents.card.getCardExistslot());
        assertTrue(mEvents.card.isICC());
        // the slot of the card found stays open
        assertTrue(mReader.isCardExist(CardSlotTypeEnum.ICC1, 1));
    }

    @Test
    public void contactlessCardGivesRfWithItsType() throws Exception {
        sim("rf.status=5\nrf.sak=18\n");
        assertEquals(0, search(5, CardSlotTypeEnum.ICC1, CardSlotTypeEnum.RF));

        assertEquals("card 0", mEvents.next(5000));
        assertEquals(CardSlotTypeEnum.RF, mEvents.card.getCardExistslot());
        assertEquals(RfCardTypeEnum.S70, mEvents.card.getRfCardType());
    }

    @Test
    public void extendedTypeBCardIsFoundOnceEnabled() throws Exception {
        // Found as a card only because SRT512 support is enabled first.
        sim("rf.status=0x601\n");
        CardTypeBExtendedEntity extended = new CardTypeBExtendedEntity();
        extended.setSupportTypeBCardSRT512(true);
        assertEquals(0, mReader.setSupportExtendedTypeBCard(extended));
        assertEquals(0, search(5, CardSlotTypeEnum.RF));

        assertEquals("card 0", mEvents.next(5000));
        assertEquals(RfCardTypeEnum.CARD_TYPE_B_SRT512, mEvents.card.getRfCardType());
    }

    @Test
    public void twoCardsAreReportedAndTheSearchGoesOn() throws Exception {
        sim("rf.status=2\n");
        assertEquals(0, search(5, CardSlotTypeEnum.RF));

        assertEquals("multiple", mEvents.next(5000));
        sim("rf.status=3\n");
        String event;
        // Two cards can be reported more than once before the file changes, so repeats are
        // skipped.
        do {
            event = mEvents.next(5000);
        } while ("multiple".equals(event));
        assertEquals("card 0", event);
        assertEquals(RfCardTypeEnum.TYPE_A_CPU, mEvents.card.getRfCardType());
    }

    @Test
    public void noCardWithinTheTimeoutGivesMinus3AndANewSearchStartsAfresh() throws Exception {
        // An empty file means no card in any slot.
        sim("");
        long start = System.currentTimeMillis();
        assertEquals(0, search(1, CardSlotTypeEnum.ICC1, CardSlotTypeEnum.RF, CardSlotTypeEnum.SWIPE));

        // A one-second timeout gives -3 with no card, and the 300 ms wait shows no later callback.
        assertEquals("card -3", mEvents.next(5000));
        assertNull(mEvents.card);
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertNull(mEvents.next(300));

        sim("icc.atr=3B00\n");
        // A search after a timeout still finds a card.
        assertEquals(0, search(5, CardSlotTypeEnum.ICC1));
        assertEquals("card 0", mEvents.next(5000));
    }

    @Test
    public void badArgumentsGiveMinus2() {
        // Rejected with -2: a null or empty slot set, PSAM2 among the slots, a negative timeout
        // and a null listener.
        assertEquals(-2, mReader.searchCard(null, 5, mEvents));
        assertEquals(-2, mReader.searchCard(new HashSet<>(), 5, mEvents));
        assertEquals(-2, search(5, CardSlotTypeEnum.RF, CardSlotTypeEnum.PSAM2));
        assertEquals(-2, search(-1, CardSlotTypeEnum.RF));
        assertEquals(-2, mReader.searchCard(new HashSet<>(Arrays.asList(CardSlotTypeEnum.RF)), 5, null));
    }

    @Test
    public void stopSearchStopsIt() throws Exception {
        sim("");
        // A timeout of 0 is accepted here; the search runs until stopSearch.
        assertEquals(0, search(0, CardSlotTypeEnum.ICC1, CardSlotTypeEnum.SWIPE));
        Thread.sleep(200);
        mReader.stopSearch();
        Thread.sleep(100); // a poll under way when the search stopped has ended
        sim("icc.atr=3B00\nmag.track2=" + TRACK2 + "\n");

        // Once stopped, a card put in afterwards gives no callback and leaves the ICC1 slot
        // closed.
        assertNull(mEvents.next(500));
        assertFalse(mReader.isCardExist(CardSlotTypeEnum.ICC1, 1));
    }

    @Test
    public void p2peSwipeCarriesTheMaskedPanAndTheTerminalsCiphertext() throws Exception {
        String key = "0123456789ABCDEFFEDCBA9876543210";
        sim("sred=on\nsred.key=" + key + "\nmag.track2=" + TRACK2 + "\n");
        P2PEConfiguration configuration = new P2PEConfiguration();
        configuration.setKeySchemeModeEnum(P2PEKeySchemeModeEnum.DUKPT);
        // With 6 leading and 4 trailing digits kept, 4761739001010119 masks to 476173, six stars
        // and 0119.
        configuration.setPreLenPanMask(6);
        configuration.setSufLenPanMask(4);
        assertEquals(0, mReader.setP2PEConfiguration(configuration));
        assertEquals(0, search(5, CardSlotTypeEnum.SWIPE));

        assertEquals("card 0", mEvents.next(5000));
        CardInfoEntity card = mEvents.card;
        assertEquals(CardSlotTypeEnum.SWIPE, card.getCardExistslot());
        assertEquals("476173******0119", card.getMaskCardNo());
        // The card number and track 2 come as hex ciphertext under the sim key, and track 1 is not
        // returned.
        assertEquals("4761739001010119", decrypt(key, card.getCardNo()));
        assertEquals(TRACK2, decrypt(key, card.getTk2()));
        assertNull(card.getTk1());
    }

    /** Triple-DES CBC with a zero IV, zero padding removed. */
    private static String decrypt(String key, String hex) throws Exception {
        // The 16-byte key is extended to 24 bytes by repeating its first 8 bytes, giving two-key
        // triple DES.
        byte[] k = ByteUtils.hexString2ByteArray(key + key.substring(0, 16));
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
        byte[] plain = cipher.doFinal(ByteUtils.hexString2ByteArray(hex));
        return new String(plain, StandardCharsets.US_ASCII).replace("\0", "");
    }

}
