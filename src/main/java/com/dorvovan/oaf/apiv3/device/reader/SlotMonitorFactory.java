/*
 * Creates the monitor for one slot of a card search: the chip slot, the magnetic-stripe head or
 * the contactless field (built-in or, with an external reader, the external PIN pad's).
 */
package com.dorvovan.oaf.apiv3.device.reader;

class SlotMonitorFactory {

    static Monitor create(SlotMonitorListener observer, CardSlotTypeEnum slotType, OnCardInfoListener listener,
                          ExternalReader externalReader, boolean supportFelica, byte[] felicaSystemCode,
                          byte[] felicaRequestCode, RfCardTypeEnum readOnlyOneCardType,
                          CardTypeBExtendedEntity cardTypeBExtended, boolean magReaderRawData) {
        switch (slotType) {
            case RF:
                return new RfSlotMonitor(observer, listener, externalReader, supportFelica, felicaSystemCode,
                        felicaRequestCode, readOnlyOneCardType, cardTypeBExtended);
            case SWIPE:
                return new MscSlotMonitor(observer, listener, magReaderRawData);
            default:
                return new IccSlotMonitor(observer, listener);
        }
    }
}
