/*
 * Immutable pair of an int power level and an enabled flag. The copy constructor reads both fields
 * through the getters, so passing null throws NullPointerException.
 */
package regulatory;

public class Power {
    private final int level;
    private final boolean enabled;

    public Power(int level, boolean enabled) {
        this.level = level;
        this.enabled = enabled;
    }

    public int getLevel() {
        return this.level;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public Power(final Power power) {
        this.level = power.getLevel();
        this.enabled = power.getEnabled();
    }

}
