package xmodem;

/**
 * Interface for XModem checksum calculators
 */
public interface Checksum {
    /**
     * Count of check bytes, sent most significant first after each block.
     */
    int getSize();

    long calculate(byte[] data);
}
