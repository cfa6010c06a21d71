/*
 * Implements Transport with no effect: open, the writes, flush and close do nothing, and verify
 * reports false for every input, so verification never succeeds.
 */
package transport;

/**
 * Transport implementation that does nothing
 */
public class NullTransport implements Transport {

    @Override public void open() {}
    @Override public void write(byte[] data) {}
    @Override public void writeAt(byte[] data, int offset) {}
    @Override public void writeText(byte[] data, String text) {}
    @Override public boolean verify(byte[] data, int offset, int length) { return false; }
    @Override public void flush() {}
    @Override public void close() {}
}
