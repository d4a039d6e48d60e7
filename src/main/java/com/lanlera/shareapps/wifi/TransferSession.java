/*
 * Keeps one process-wide session in a static field; setCurrent replaces it under the class lock,
 * and null clears it.
 */
package com.lanlera.shareapps.wifi;

/**
 * The transfer in progress, if any. WifiMainActivity clears it each time it is created.
 */
public class TransferSession {
    private static TransferSession current;

    public static synchronized void setCurrent(TransferSession session) {
        current = session;
    }
}
