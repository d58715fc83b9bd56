package com.torreno.loyalty.tools.memory;

import android.net.TrafficStats;
import android.os.Process;

/**
 * Counts the app's traffic over one connection: start takes the byte counters, stop adds what
 * passed since to the totals.
 */
public class TrafficStatsManager {
    private static final TrafficStatsManager INSTANCE = new TrafficStatsManager();

    /**
     * -1 marks that no measurement is running; stop does nothing then.
     */
    private long startRx = -1;
    private long startTx = -1;
    private long totalRx;
    private long totalTx;

    public static TrafficStatsManager getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        startRx = TrafficStats.getUidRxBytes(Process.myUid());
        startTx = TrafficStats.getUidTxBytes(Process.myUid());
    }

    public synchronized void stop() {
        if (startRx < 0) {
            return;
        }
        // A counter that went down counts as 0 instead of taking bytes off the total.
        totalRx += Math.max(0, TrafficStats.getUidRxBytes(Process.myUid()) - startRx);
        totalTx += Math.max(0, TrafficStats.getUidTxBytes(Process.myUid()) - startTx);
        startRx = -1;
        startTx = -1;
    }
}
