/*
 * Abstract base holding a package-visible timeout, 1000 unless a subclass passes another.
 */
package com.norrilin;

public abstract class TimeoutSetting {
    int timeout;
    protected TimeoutSetting() {
        timeout = 1000;
    }
    protected TimeoutSetting(int to) {
        timeout = to;
    }
}
