package app.rfid.reader;

/**
 * A condition of a regulatory rule; the rule applies only where each of its conditions accepts the
 * reader state.
 */
public interface ReadFilter {
    boolean accept(ReaderState state);
}
