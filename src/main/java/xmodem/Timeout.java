package xmodem;

/**
 * XModem timeout check used for waiting ACK and sending data blocks
 */
class Timeout {
    private long startTime = 0;
    private long pausedTime = 0;
    private long timeoutMillis;

    public Timeout(long aTimeoutMillis) {
        this.timeoutMillis = aTimeoutMillis;
    }

    /**
     * Before start() the start time is zero, so a fresh Timeout reports expired at once.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > (this.startTime + this.timeoutMillis);
    }

    public Timeout start() {
        this.startTime = System.currentTimeMillis();
        this.pausedTime = 0;
        return this;
    }
}
