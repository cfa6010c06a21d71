/*
 * Reading contract for a byte input: single byte, bulk read, remaining count.
 */
package firmware;

/**
 * Common source
 *
 */
public interface ByteSource {
    int readByte();

    int readBytes(byte[] output, int size);

    int available();
}
