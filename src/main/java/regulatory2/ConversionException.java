package regulatory2;

/**
 * A power value that PowerConverter cannot convert. Unchecked, as the regulatory loader that calls
 * the converter does not declare it.
 */
public class ConversionException extends RuntimeException {
    public ConversionException(String message) {
        super(message);
    }
}
