/*
 * One slot watched during a card search: run() is one poll of the slot, close() releases it.
 */
package com.dorvovan.oaf.apiv3.device.reader;

interface Monitor {

    void run();

    void close();
}
