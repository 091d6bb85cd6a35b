// Stand-in for the persistence framework's schema browser state.
package com.adventnet.persistence;

public class SchemaBrowserUtil {
    private static volatile boolean ready;

    public static void setReady(boolean isReady) {
        ready = isReady;
    }
}
