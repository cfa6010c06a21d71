package scanner;

/**
 * The handle has not answered the firmware status query that must come first.
 */
public class ReaderStateException extends Exception {
}
