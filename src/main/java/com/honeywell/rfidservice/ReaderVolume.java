package com.honeywell.rfidservice;

/**
 * Tag beeper volume. Stored and used by ordinal (the beep pattern grows with it), so keep the
 * order.
 */
public enum ReaderVolume {
    MUTE,
    LOW,
    MEDIUM,
    HIGH;

    public static ReaderVolume valueOf(int ordinal) {
        return values()[ordinal];
    }
}
