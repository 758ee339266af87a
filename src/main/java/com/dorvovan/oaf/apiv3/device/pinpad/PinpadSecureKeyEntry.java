/*
 * The parameter types of secure key entry: the keypad on which managers type their passwords and
 * key custodians type key components, which the secure processor combines into a key.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public class PinpadSecureKeyEntry {

    /** Which key component is typed next; its ordinal is the component number sent to the device. */
    public enum KeyComponentInputMode {
        FIRST_COMPONENT,
        SECOND_COMPONENT
    }

    /** How many components make up the entered key. */
    public enum KeyComponentNumEnum {
        SINGLE_COMPONENT,
        DUAL_COMPONENTS
    }

    /**
     * A manager password step. The ordinal is the device's step code: 0 verify A, 1 A first
     * input, 2 A second input, then the same three for B and for C.
     */
    public enum ManagerPwdInputMode {
        MODE_INPUT_VERIFY_PWD_A,
        MODE_INPUT_PWD_A_FIRST,
        MODE_INPUT_PWD_A_SECOND,
        MODE_INPUT_VERIFY_PWD_B,
        MODE_INPUT_PWD_B_FIRST,
        MODE_INPUT_PWD_B_SECOND,
        MODE_INPUT_VERIFY_PWD_C,
        MODE_INPUT_PWD_C_FIRST,
        MODE_INPUT_PWD_C_SECOND
    }

    /** Algorithm of the entered key. */
    public enum SecureEntryKeyTypeEnum {
        SECURE_ENTRY_KEY_TYPE_ENUM_DES,
        SECURE_ENTRY_KEY_TYPE_ENUM_AES
    }

    /** Length of the entered key in bytes. */
    public enum SecureKeyEntryLenEnum {
        KEY_LEN_8,
        KEY_LEN_16,
        KEY_LEN_24,
        KEY_LEN_32
    }

    /** What the keypad takes next: manager passwords or key components. */
    public enum SecureKeyEntryModeEnum {
        ENTRY_MODE_ENUM_PASSWORD,
        ENTRY_MODE_ENUM_KEY
    }

    /** Receives the result of one component entry: 0 and the component's check value, or an error code and null. */
    public interface OnPinpadSecureKeyComponentEntryListener {
        void onInputResult(int retCode, byte[] kcv);
    }

    /** Receives the result of one manager password step: 0 or an error code. */
    public interface OnPinpadSecureManagerPwdListener {
        void onInputResult(int retCode);
    }

    /** The on-screen keypad of secure key entry, described as a PIN keypad is. */
    public static class PinpadSecureKeyLayoutEntity extends PinpadLayoutEntity {

        public PinpadSecureKeyLayoutEntity(int position, int[] keys) {
            super(position, keys);
        }
    }
}
