/*
 * Checks CardReader slot control, card identity and setting validation against the simulated
 * terminal. Unlike the search tests, sim() writes a new file for each change and points ddi.sim at
 * it, and the next reader call sees the new state. The tests cover opening, closing and presence
 * for each slot, Type A and Type B card details, enabling SRT512 cards, driver versions and the
 * ranges the settings accept.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;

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

/** Slot control, card identity and the reader's settings on the simulated terminal. */
@RunWith(RobolectricTestRunner.class)
public class CardSlotTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CardReader mReader;

    @Before
    public void setUp() {
        mReader = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getCardReader();
    }

    private void sim(String text) throws Exception {
        File file = mFolder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        // Each call points the property at a new file, so the previous content is left as it was.
        System.setProperty("ddi.sim", file.getPath());
    }

    @Test
    public void openAndCloseEachSlotAndCardPresence() throws Exception {
        sim("icc.atr=3B00\npsam2.atr=3B00\nrf.status=3\n");
        for (CardSlotTypeEnum slot : new CardSlotTypeEnum[]{CardSlotTypeEnum.ICC1, CardSlotTypeEnum.PSAM2, CardSlotTypeEnum.RF}) {
            mReader.close(slot);
            // A closed slot reports no card even though the sim file has one.
            assertFalse(slot.name(), mReader.isCardExist(slot, 3));
            mReader.open(slot);
            assertTrue(slot.name(), mReader.isCardExist(slot, 3));
            mReader.close(slot);
            assertFalse(slot.name(), mReader.isCardExist(slot, 3));
        }
        // opens and polls the slot itself, closes it again when no card is there
        assertTrue(mReader.isCardExist(CardSlotTypeEnum.RF));
        assertTrue(mReader.isCardExist(CardSlotTypeEnum.ICC1));
        // PSAM1 has no ATR in the file, and SWIPE is never reported present here.
        assertFalse(mReader.isCardExist(CardSlotTypeEnum.PSAM1));
        assertFalse(mReader.isCardExist(CardSlotTypeEnum.SWIPE));
        sim("");
        // With no card the slot is closed again, so the next check finds ICC1 closed although the
        // card is back.
        assertFalse(mReader.isCardExist(CardSlotTypeEnum.ICC1));
        sim("icc.atr=3B00\n");
        assertFalse(mReader.isCardExist(CardSlotTypeEnum.ICC1, 1));
        // setting the ETU opens the slot
        mReader.setETU(CardSlotTypeEnum.ICC1, -1);
        // -1 leaves the slot closed; 0x20 opens it.
        assertFalse(mReader.isCardExist(CardSlotTypeEnum.ICC1, 1));
        mReader.setETU(CardSlotTypeEnum.ICC1, 0x20);
        assertTrue(mReader.isCardExist(CardSlotTypeEnum.ICC1, 1));
        mReader.close(CardSlotTypeEnum.ICC1);
    }

    @Test
    public void typeACardTypeNxpTypeAndInfo() throws Exception {
        sim("rf.status=5\nrf.sak=08\nrf.atqa=0400\nrf.uid=A1B2C3D4\n");
        mReader.open(CardSlotTypeEnum.RF);

        // SAK 08 gives an S50 card, and any slot but RF gives null.
        assertEquals(RfCardTypeEnum.S50, mReader.getRfCardType(CardSlotTypeEnum.RF));
        assertNull(mReader.getRfCardType(CardSlotTypeEnum.ICC1));
        assertEquals(RfCardNxpTypeEnum.MifareClassic1K, mReader.getRfCardNxpType());
        TypeAInfoEntity info = new TypeAInfoEntity();
        assertEquals(0, mReader.getRfCardInfo(info));
        assertArrayEquals(ByteUtils.hexString2ByteArray("A1B2C3D4"), info.getUid());
        assertEquals(0x08, info.getSak());
        assertArrayEquals(new byte[]{0x04, 0x00}, info.getAtqa());
        // With no rf.ats in the file, the ATS is null.
        assertNull(info.getAts());
        // A Type B info object for a Type A card gives -1.
        assertEquals(-1, mReader.getRfCardInfo(new TypeBInfoEntity()));

        sim("rf.status=3\nrf.sak=20\nrf.atqa=4403\nrf.uid=04112233445566\nrf.ats=0675778102\n");
        // The new file is read without reopening the slot.
        assertEquals(RfCardTypeEnum.TYPE_A_CPU, mReader.getRfCardType(CardSlotTypeEnum.RF));
        assertEquals(RfCardNxpTypeEnum.Desfire, mReader.getRfCardNxpType());
        assertEquals(0, mReader.getRfCardInfo(info));
        assertArrayEquals(ByteUtils.hexString2ByteArray("0675778102"), info.getAts());
        mReader.close(CardSlotTypeEnum.RF);
        // After closing, the card info call gives -1.
        assertEquals(-1, mReader.getRfCardInfo(new TypeAInfoEntity()));
    }

    @Test
    public void typeBCardAndExtendedTypeBCards() throws Exception {
        sim("rf.status=4\nrf.atqb=50A1B2C3D4\nrf.attrib=00\n");
        mReader.open(CardSlotTypeEnum.RF);
        assertEquals(RfCardTypeEnum.TYPE_B_CPU, mReader.getRfCardType(CardSlotTypeEnum.RF));
        TypeBInfoEntity info = new TypeBInfoEntity();
        assertEquals(0, mReader.getRfCardInfo(info));
        assertArrayEquals(ByteUtils.hexString2ByteArray("50A1B2C3D4"), info.getAtqb());
        // rf.attrib=00 comes back as a one-byte ATTRIB response of 0.
        assertArrayEquals(new byte[]{0}, info.getAttrResp());

        // an SRT512 card answers only when the field is powered on for it
        sim("rf.status=0x601\n");
        mReader.open(CardSlotTypeEnum.RF);
        // Before SRT512 support is enabled, this card has no type.
        assertNull(mReader.getRfCardType(CardSlotTypeEnum.RF));
        // A null setting is rejected with -1.
        assertEquals(-1, mReader.setSupportExtendedTypeBCard(null));
        CardTypeBExtendedEntity extended = new CardTypeBExtendedEntity();
        extended.setSupportTypeBCardSRT512(true);
        assertEquals(0, mReader.setSupportExtendedTypeBCard(extended));
        // The slot is reopened after enabling so the field is powered on for the SRT512 card.
        mReader.open(CardSlotTypeEnum.RF);
        assertEquals(RfCardTypeEnum.CARD_TYPE_B_SRT512, mReader.getRfCardType(CardSlotTypeEnum.RF));
        extended.setSupportTypeBCardSRT512(false);
        mReader.close(CardSlotTypeEnum.RF);
    }

    @Test
    public void driverVersionsAndSettings() throws Exception {
        sim("");
        // The driver versions are fixed by the simulator.
        assertEquals("sim-rf-1.0", mReader.getRfDriverVersion());
        assertEquals("sim-icc-1.0", mReader.getIccDriverVersion());

        assertEquals(-1, mReader.setP2PEConfiguration(null));
        // A null configuration is rejected and a default one accepted.
        assertEquals(0, mReader.setP2PEConfiguration(new P2PEConfiguration()));

        // The first value must be at least 30 and the second at least 200: 29 or 199 gives -1, 100
        // and 200 give 0.
        assertEquals(-1, mReader.setRfIdleModeConfiguration(29, 200));
        assertEquals(-1, mReader.setRfIdleModeConfiguration(30, 199));
        assertEquals(0, mReader.setRfIdleModeConfiguration(100, 200));
    }
}
