/*
 * The terminal's card reader: searching the chip, contactless and magnetic-stripe slots for a
 * card, opening and closing each slot, the contactless card's identity, and the reader's settings.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;

import java.util.HashSet;

public interface CardReader {

    /**
     * Starts a search; the result arrives on the listener. Timeout in seconds, 0 for none.
     *
     * @return 0 started, -2 bad arguments, -1 failure
     */
    int searchCard(HashSet<CardSlotTypeEnum> slotTypes, int timeout, OnCardInfoListener listener);

    void stopSearch();

    void open(CardSlotTypeEnum cardSlotType);

    void close(CardSlotTypeEnum cardSlotType);

    boolean isCardExist(CardSlotTypeEnum cardSlotType);

    boolean isCardExist(CardSlotTypeEnum cardSlotType, int checkTimes);

    RfCardTypeEnum getRfCardType(CardSlotTypeEnum cardSlotType);

    RfCardNxpTypeEnum getRfCardNxpType();

    int getRfCardInfo(TypeAInfoEntity typeAInfoEntity);

    int getRfCardInfo(TypeBInfoEntity typeBInfoEntity);

    void setETU(CardSlotTypeEnum cardSlotType, int val);

    void setSupportFelica(boolean supportFelica);

    void setFelicaSystemCode(byte[] felicaSystemCode);

    void setFelicaRequestCode(byte felicaRequestCode);

    void setReadOnlyOneCardType(RfCardTypeEnum rfCardTypeEnum);

    void setMagReaderRawData(boolean status);

    int setSearchReader(ReaderTypeEnum readerTypeEnum);

    int setSearchReader(ReaderTypeEnum readerTypeEnum, boolean beep);

    int setSupportExtendedTypeBCard(CardTypeBExtendedEntity cardTypeBExtendedEntity);

    String getRfDriverVersion();

    String getIccDriverVersion();

    int setP2PEConfiguration(P2PEConfiguration p2PEConfiguration);

    /** On time at least 30 ms and off time at least 200 ms, else -1. */
    int setRfIdleModeConfiguration(int rfPowerOnTime, int rfPowerOffTime);
}
