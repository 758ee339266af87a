/*
 * Tests AV2 host authentication against a simulated SAM whose 16-byte key is written to ddi.sim
 * under sam.2.5.1 before the handler is fetched. The success case uses slot PSAM2, key number 5
 * and version 1, which match that entry. It expects result 1 and two distinct, non-zero 16-byte
 * session keys that change from run to run. The failure cases expect -3 for a wrong key, -1 when
 * no key matches the slot or version, and -2 for missing arguments.
 */
package com.dorvovan.oaf.apiv3.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardEntity;
import com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.PSAMCardSlotEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MifareSamCardHandlerTest {

    private static final byte[] KEY = ByteUtils.hexString2ByteArray("00112233445566778899AABBCCDDEEFF");

    private MifareSamCardHandler handler;

    @Before
    public void setUp() throws IOException {
        File sim = File.createTempFile("ddi", ".sim");
        sim.deleteOnExit();
        try (FileWriter writer = new FileWriter(sim)) {
            // The key is stored as upper-case hex, and the numbers in the entry's name match
            // PSAM2, key 5 and version 1 used below.
            writer.write("sam.2.5.1=" + ByteUtils.byteArray2HexString(KEY) + "\n");
        }
        System.setProperty("ddi.sim", sim.getPath());
        handler = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getMifareSamCardHandler();
    }

    @Test
    public void hostAuthenticationGivesSessionKeys() {
        MifareSamCardEntity first = handler.authHostAV2(PSAMCardSlotEnum.PSAM2, KEY, (byte) 5, (byte) 1, (byte) 0);
        // Success is reported as 1, not 0.
        assertEquals(1, first.getResult());
        assertEquals(16, first.getSKeyEncrypt().length);
        assertEquals(16, first.getSKeyMac().length);
        assertFalse(Arrays.equals(first.getSKeyEncrypt(), first.getSKeyMac()));
        assertFalse(Arrays.equals(new byte[16], first.getSKeyEncrypt()));
        // Fresh random numbers each time, so fresh session keys.
        MifareSamCardEntity second = handler.authHostAV2(PSAMCardSlotEnum.PSAM2, KEY, (byte) 5, (byte) 1, (byte) 0);
        assertFalse(Arrays.equals(first.getSKeyEncrypt(), second.getSKeyEncrypt()));
    }

    @Test
    public void failuresGiveTheirCodes() {
        byte[] wrongKey = KEY.clone();
        // Flipping the lowest bit of the first byte gives a key that differs from the stored one,
        // which yields -3.
        wrongKey[0] ^= 1;
        assertEquals(-3, handler.authHostAV2(PSAMCardSlotEnum.PSAM2, wrongKey, (byte) 5, (byte) 1, (byte) 0).getResult());
        // Slot PSAM1 and key version 2 have no stored key, and both give -1.
        assertEquals(-1, handler.authHostAV2(PSAMCardSlotEnum.PSAM1, KEY, (byte) 5, (byte) 1, (byte) 0).getResult());
        assertEquals(-1, handler.authHostAV2(PSAMCardSlotEnum.PSAM2, KEY, (byte) 5, (byte) 2, (byte) 0).getResult());
        MifareSamCardEntity noSlot = handler.authHostAV2(null, KEY, (byte) 5, (byte) 1, (byte) 0);
        assertEquals(-2, noSlot.getResult());
        // A rejected call still returns an entity, but without session keys.
        assertNull(noSlot.getSKeyEncrypt());
        // An empty key and a null key are both rejected with -2.
        assertEquals(-2, handler.authHostAV2(PSAMCardSlotEnum.PSAM2, new byte[0], (byte) 5, (byte) 1, (byte) 0).getResult());
        assertEquals(-2, handler.authHostAV2(PSAMCardSlotEnum.PSAM2, null, (byte) 5, (byte) 1, (byte) 0).getResult());
    }
}
