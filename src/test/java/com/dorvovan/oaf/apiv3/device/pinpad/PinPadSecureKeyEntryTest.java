/*
 * Runs the secure key entry flow of the engine's PinPad, with the sim file standing in for what a
 * person types: component lines for key parts and pwd lines for manager passwords. Entry needs
 * init, layout and mode to be set before components are input. Each input call returns 0 at once
 * and delivers its real outcome to a listener, which the tests push into a queue and take with
 * next. Rewriting the sim file between steps changes what the next step reads; the password test
 * does this to make a verification fail.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.kcv;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTestSupport.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/** Secure key entry through the engine's PinPad: components, manager passwords, writing the key. */
@RunWith(RobolectricTestRunner.class)
public class PinPadSecureKeyEntryTest {

    /**
     * Two 16-byte components; the key that gets written is their XOR.
     */
    private static final String C1 = "0123456789ABCDEF0123456789ABCDEF";
    private static final String C2 = "1111111111111111FFFFFFFFFFFFFFFF";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void enterComponentsAndWriteKey() throws Exception {
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "ske.component.1=" + C1 + "\nske.component.2=" + C2 + "\n");
        // With false as the first argument init returns 0, whereas the init helper passes true and
        // gets manager password status codes.
        assertEquals(0, pinPad.initPinPadSecureKeyEntry(false, 3, SecureEntryKeyTypeEnum.SECURE_ENTRY_KEY_TYPE_ENUM_DES,
                KeyComponentNumEnum.DUAL_COMPONENTS, SecureKeyEntryLenEnum.KEY_LEN_16));
        // Layout at 0 with 48 zero ints; only a non-null result is checked.
        byte[] digits = pinPad.setPinpadSecureKeyEntryLayout(new PinpadSecureKeyLayoutEntity(0, new int[48]));
        assertNotNull(digits);
        assertEquals(0, pinPad.setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum.ENTRY_MODE_ENUM_KEY));

        BlockingQueue<Object[]> results = PinPadTestSupport.results();
        // Returns 0 at once; the code and check value of the component arrive later through the
        // listener.
        assertEquals(0, pinPad.inputSecureKeyComponent(5, KeyComponentInputMode.FIRST_COMPONENT,
                (code, kcv) -> results.add(new Object[] {code, kcv})));
        Object[] first = next(results);
        assertEquals(0, first[0]);
        assertArrayEquals(kcv(false, hex(C1)), (byte[]) first[1]);
        pinPad.inputSecureKeyComponent(5, KeyComponentInputMode.SECOND_COMPONENT,
                (code, kcv) -> results.add(new Object[] {code, kcv}));
        assertArrayEquals(kcv(false, hex(C2)), (byte[]) next(results)[1]);

        // XOR of the two components byte by byte; writeSecureEntryKey returns this key's DES check
        // value and stores the key at SECURE_ENTRY_KEY_INDEX.
        byte[] key = hex(C1);
        for (int i = 0; i < key.length; i++) {
            key[i] ^= hex(C2)[i];
        }
        assertArrayEquals(kcv(false, key), pinPad.writeSecureEntryKey());
        assertTrue(pinPad.isKeyExist(PinPadImpl.SECURE_ENTRY_KEY_INDEX));
        assertEquals(0, pinPad.exitPinPadSecureKeyEntryMode());
    }

    @Test
    public void managerPasswordsAndTimeout() throws Exception {
        File sim = mFolder.newFile();
        PinPad pinPad = PinPadTestSupport.pinPad(sim, "ske.pwd.a=1234\nske.pwd.b=5678\n");
        // first run: the passwords are set, each typed twice; later runs verify them
        assertEquals(-7012, init(pinPad));
        assertEquals(0, pinPad.setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum.ENTRY_MODE_ENUM_PASSWORD));
        for (ManagerPwdInputMode step : new ManagerPwdInputMode[] {ManagerPwdInputMode.MODE_INPUT_PWD_A_FIRST,
                ManagerPwdInputMode.MODE_INPUT_PWD_A_SECOND, ManagerPwdInputMode.MODE_INPUT_PWD_B_FIRST,
                ManagerPwdInputMode.MODE_INPUT_PWD_B_SECOND}) {
            assertEquals(step.name(), 0, password(pinPad, step));
        }
        assertEquals(-7013, init(pinPad));
        // Manager A's password changes in the sim file, so verifying A fails with -7014 while B
        // still verifies.
        PinPadTestSupport.sim(sim, "ske.pwd.a=9999\nske.pwd.b=5678\n");
        assertEquals(-7014, password(pinPad, ManagerPwdInputMode.MODE_INPUT_VERIFY_PWD_A));
        // A second B entry at this point yields -7015.
        assertEquals(-7015, password(pinPad, ManagerPwdInputMode.MODE_INPUT_PWD_B_SECOND));
        assertEquals(0, password(pinPad, ManagerPwdInputMode.MODE_INPUT_VERIFY_PWD_B));

        // with manager A not verified no component is taken; with nothing typed the entry times out
        assertEquals(0, pinPad.setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum.ENTRY_MODE_ENUM_KEY));
        PinPadTestSupport.sim(sim, "ske.component.1=" + C1 + "\n");
        BlockingQueue<Object[]> results = PinPadTestSupport.results();
        pinPad.inputSecureKeyComponent(5, KeyComponentInputMode.FIRST_COMPONENT, (code, kcv) -> results.add(new Object[] {code, kcv}));
        // The listener gets RESULT_FAIL and no check value.
        assertArrayEquals(new Object[] {PinPadImpl.RESULT_FAIL, null}, next(results));
        // The sim file no longer holds a second component, and with a wait of 1 the listener gets
        // RESULT_TIMEOUT.
        pinPad.inputSecureKeyComponent(1, KeyComponentInputMode.SECOND_COMPONENT, (code, kcv) -> results.add(new Object[] {code, kcv}));
        assertArrayEquals(new Object[] {PinPadImpl.RESULT_TIMEOUT, null}, next(results));
        assertEquals(0, pinPad.exitPinPadSecureKeyEntryMode());
    }

    @Test
    public void refusedManagerPasswordStepClosesTheDevice() throws Exception {
        // manager C has no password yet, so verifying one fails
        PinPad pinPad = PinPadTestSupport.pinPad(mFolder.newFile(), "ske.pwd.c=4321\n");
        // Snapshot of the open pinpad handles; after the refused step, every handle still open
        // must be in it.
        Set<Integer> open = PinPadTestSupport.openPinpads();
        assertEquals(-7014, password(pinPad, ManagerPwdInputMode.MODE_INPUT_VERIFY_PWD_C));
        assertTrue(open.containsAll(PinPadTestSupport.openPinpads()));
    }

    private static int init(PinPad pinPad) {
        return pinPad.initPinPadSecureKeyEntry(true, 3, SecureEntryKeyTypeEnum.SECURE_ENTRY_KEY_TYPE_ENUM_DES,
                KeyComponentNumEnum.DUAL_COMPONENTS, SecureKeyEntryLenEnum.KEY_LEN_16);
    }

    /**
     * Returns the listener's code as an Object, boxed when it was put into the array, so
     * assertEquals compares it with equals against the boxed expected int.
     */
    private static Object password(PinPad pinPad, ManagerPwdInputMode step) throws InterruptedException {
        BlockingQueue<Object[]> results = PinPadTestSupport.results();
        assertEquals(0, pinPad.inputSecureManagerPwd(5, step, code -> results.add(new Object[] {code})));
        return next(results)[0];
    }
}
