package transport;

/**
 * Interface for reader transport implementations
 */
public interface Transport {

    /**
     * Open the transport connection
     */
    void open();

    /**
     * Write data to the transport
     * @param data The data to write
     */
    void write(byte[] data);

    /**
     * Write data at a specific offset
     * @param data The data to write
     * @param offset The offset
     */
    void writeAt(byte[] data, int offset);

    /**
     * Write text data
     * @param data The text data as bytes
     * @param display The text
     */
    void writeText(byte[] data, String display);

    /**
     * Verify data
     *
     * @param data The data to verify
     * @param offset The start offset
     * @param length The number of bytes
     * @return true if verification succeeded
     */
    boolean verify(byte[] data, int offset, int length);

    /**
     * Flush any pending data
     */
    void flush();

    /**
     * Close the transport connection
     */
    void close();
}
