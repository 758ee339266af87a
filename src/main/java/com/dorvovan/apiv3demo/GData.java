/*
 * State the demo screens share: whether a trade is running (set while the authorization screen is
 * open, cleared at the end of the session). MdbManager restarts the MDB service on an update only
 * when no trade is running.
 */
package com.dorvovan.apiv3demo;

public class GData {
    private static volatile GData instance;

    private volatile boolean isTrading = false;

    public static GData getInstance() {
        if (instance == null) {
            synchronized (GData.class) {
                if (instance == null) {
                    instance = new GData();
                }
            }
        }
        return instance;
    }

    public boolean isTrading() {
        return isTrading;
    }

    public void setTrading(boolean trading) {
        isTrading = trading;
    }
}
