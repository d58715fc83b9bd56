package com.torreno.loyalty.tools.memory;

/**
 * The backend's clock: the offset from the device clock, taken from the last response.
 */
public class TimeSync {
    private static final TimeSync INSTANCE = new TimeSync();

    private volatile long offset;

    public static TimeSync getInstance() {
        return INSTANCE;
    }

    public void sync(long serverTime) {
        // Example: a server time of 1,000,500 at a device time of 1,000,000 gives an offset of
        // 500, so getTime runs 500 ms ahead.
        offset = serverTime - System.currentTimeMillis();
    }

    public long getTime() {
        return System.currentTimeMillis() + offset;
    }
}
