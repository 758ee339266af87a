/*
 * Receives the result of the slot monitor that found a card.
 */
package com.dorvovan.oaf.apiv3.device.reader;

interface SlotMonitorListener {

    void onResult(Monitor monitor, SlotResult result);
}
