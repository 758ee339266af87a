/*
 * The observed side of a channel: pushes each received frame to its observers.
 */
package com.dorvovan.external.comm;

public interface Subject {

    void registerObserver(Observer observer);

    void removeObserver(Observer observer);

    void notifyObserver(byte[] msg);
}
