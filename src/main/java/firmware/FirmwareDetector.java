/*
 * Works out which container a firmware stream uses and which parser accepts it. detect wraps the
 * input in an ArrayInputStream and compares the leading bytes with the vendor signature, then the
 * product signature, falling back to the empty-signature raw format. It then offers the stream to
 * FirmwareParser, IH45FirmwareParser and FirmwareLoader in that order, rewinding with mark/reset
 * before and after each. The first parser that returns true leaves its image in format for
 * getFormat; if none does, format is cleared and detect returns false.
 */
package firmware;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Detector
 */
class FirmwareDetector {
    // known formats
    private final FirmwareImage vendorFormat = new FirmwareImage(FirmwareUtil.getVendorName(), null);
    /**
     * Each known format is a single image object that also serves as the parse target, so a
     * successful parser fills its sections and properties.
     */
    private final FirmwareImage productFormat = new FirmwareImage(FirmwareUtil.getProductName(), null);
    private final FirmwareImage rawFormat = new FirmwareImage("", null);
    // detected format
    private FirmwareImage format = null;

    private final InputStream input;

    public FirmwareDetector(InputStream stream) {
        this.input = stream;
    }

    public boolean detect() throws IOException {
        try (ArrayInputStream stream = new ArrayInputStream(input)) {
            // signature
            stream.mark(0);
            stream.mark(0);
            int length = vendorFormat.signature.length();
            byte[] sign = new byte[length];
            // A stream shorter than the vendor signature leaves format null, so no parser is tried
            // and detect returns false.
            if (length != stream.read(sign)) {
                stream.reset();
            } else if (Arrays.equals(vendorFormat.signature.getBytes(), sign)) {
                format = vendorFormat;
                stream.reset();
            } else {
                stream.reset();
                stream.mark(0);
                length = productFormat.signature.length();
                sign = new byte[length];
                // A stream shorter than the product signature also leaves format null.
                if (length != stream.read(sign)) {
                    stream.reset();
                } else if (Arrays.equals(productFormat.signature.getBytes(), sign)) {
                    format = productFormat;
                    stream.reset();
                } else {
                    stream.reset();
                    // The raw format's empty signature makes FirmwareParser fail at once and sends
                    // IH45FirmwareParser to its signature-less parsing.
                    format = rawFormat;
                }
            }
            stream.reset();
            if (format != null) {
                stream.mark(0);
                try {
                    if (new FirmwareParser(stream, format).parse()) return true;
                } finally {
                    stream.reset();
                }
                stream.mark(0);
                try {
                    if (new IH45FirmwareParser(stream, format).parse()) return true;
                } finally {
                    stream.reset();
                }
                stream.mark(0);
                try {
                    if (new FirmwareLoader(stream, format).load()) return true;
                } finally {
                    stream.reset();
                }
            }
            format = null;
        }
        return false;
    }

    /**
     * Null until detect succeeds; after that, the image holding the parsed sections and
     * properties.
     */
    public FirmwareImage getFormat() {
        return format;
    }
}
