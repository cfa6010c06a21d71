/*
 * Holds two int bounds, set once at construction; the constructor accepts any pair as given.
 */
package regulatory;

class Range {

    private final int lower;
    private final int upper;

    public Range(int lower, int upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public int getLower() {
        return lower;
    }

    public int getUpper() {
        return upper;
    }
}
