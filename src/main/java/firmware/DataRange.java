/*
 * Immutable offset and byte length that locate a section's payload within the firmware stream.
 */
package firmware;

/**
 * Data range
 */
class DataRange {

    public final int offset;
    public final int length;

    public DataRange(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }
}
