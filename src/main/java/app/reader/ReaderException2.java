package app.reader;

/**
 * A checked exception that adds no fields of its own.
 */
public class ReaderException2 extends Exception {
    public ReaderException2(String message) {
        super(message);
    }
}
