/*
 * Parses single-payload IH45 firmware files. When the format carries a signature, parse only
 * confirms it and hands over to FirmwareParser.parse. Otherwise parseIh45 classifies the file as
 * USB or BLE from marker text near its start, hashes the payload, checks a fixed footer and then a
 * trailing 256-byte signature, and adds one SectionNode whose range locates the payload. The
 * stream and image fields repeat the constructor arguments because the superclass keeps its copies
 * private.
 */
package firmware;

import com.honeywell.UpdateService.extract.NativeAPI;
import com.honeywell.rfidservice.utils.ByteUtils;
import crypto.Verifier;

import java.io.IOException;
import java.util.Arrays;

/**
 * IH45 file
 *
 */
class IH45FirmwareParser extends FirmwareParser {

    /**
     * Expected footer bytes, fetched once from NativeAPI.g() at class load; both layouts place
     * them just before the final 256-byte signature.
     */
    private static final byte[] footer = NativeAPI.g();

    private final ArrayInputStream stream;
    private final FirmwareImage image;

    public IH45FirmwareParser(ArrayInputStream stream, FirmwareImage image) {
        super(stream, image);
        this.stream = stream;
        this.image = image;
    }

    private boolean parseIh45() throws IOException {
        // Total length; the layout is payload, footer, then 256-byte signature (BLE files also
        // begin with hex text), so files too short for footer and signature are rejected.
        long size = stream.available();
        // at least 256 bytes digest
        if (size < 255 + footer.length) {
            return false;
        }
        stream.mark(0);
        SectionType type = SectionType.OTHER;
        try {
            byte[] data;
            // find section type ... fixed position
            data = new byte[4];
            if (4 != stream.read(data)) {
                return false;
            }
            // "MOCF" in the first 4 bytes, or "MATRIXAPP" in the 9 bytes at offset 32 (4 read plus
            // 28 skipped), marks USB; any other bytes there mean BLE.
            if ("MOCF".equals(new String(data))) {
                type = SectionType.FIRMWARE_IH45_USB;
            } else {
                if (28 != stream.skip(28L)) {
                    return false;
                }
                data = new byte[9];
                if (9 == stream.read(data)) {
                    if ("MATRIXAPP".equals(new String(data))) {
                        type = SectionType.FIRMWARE_IH45_USB;
                    } else {
                        type = SectionType.FIRMWARE_IH45_BLE;
                    }
                } else {
                    return false;
                }
            }
        } finally {
            // Rewinds to the start, so hashing begins at byte 0 whichever branch was taken.
            stream.reset();
        }
        int block = 2048;
        byte[] data = new byte[block];
        switch (type) {
            case FIRMWARE_IH45_USB: {
                // Two payload verifiers run side by side, and the file passes if either accepts
                // the signature, so both IH45 and IH40 signing are accepted.
                Verifier payloadIh45 = SignerFactory.create(Verifier.Algorithm.HON_IH45);
                if (payloadIh45 == null) {
                    return false;
                }
                Verifier payloadIh40 = SignerFactory.create(Verifier.Algorithm.HON_IH40);
                if (payloadIh40 == null) {
                    return false;
                }
                // section
                SectionNode node = new SectionNode();
                node.type = type;
                long position = 0;
                // Payload is everything before footer and signature; for example, 10000 bytes with
                // an F-byte footer give 9744 - F payload bytes.
                long rest = size - 256 - footer.length;
                while (position < rest) {
                    // The final chunk is shortened so that reading stops exactly at the footer.
                    int max = (int) Math.min(block, rest - position);
                    if (max != stream.read(data, 0, max) ||
                        !payloadIh45.update(data, 0, max) ||
                        !payloadIh40.update(data, 0, max)) {
                        break;
                    }
                    position += max;
                }
                if (position < rest) {
                    return false;
                }
                byte[] footer = new byte[IH45FirmwareParser.footer.length];
                if (IH45FirmwareParser.footer.length !=
                        stream.read(footer, 0, IH45FirmwareParser.footer.length)) {
                    return false;
                }
                // A footer mismatch rejects the file before any signature check.
                if (!Arrays.equals(IH45FirmwareParser.footer, footer)) {
                    return false;
                }
                data = new byte[256];
                if (256 != stream.read(data)) {
                    return false;
                }
                if (payloadIh45.matches(data)) {
                    // The payload starts at offset 0, and the range excludes footer and signature.
                    node.range = new DataRange(0, (int) rest);
                    image.sections.add(node);
                } else if (payloadIh40.matches(data)) {
                    node.range = new DataRange(0, (int) rest);
                    image.sections.add(node);
                } else {
                    return false;
                }
                break;
            }
            case FIRMWARE_IH45_BLE: {
                Verifier payloadIh45 = SignerFactory.create(Verifier.Algorithm.HON_IH45);
                if (payloadIh45 == null) {
                    return false;
                }
                Verifier payloadIh40 = SignerFactory.create(Verifier.Algorithm.HON_IH40);
                if (payloadIh40 == null) {
                    return false;
                }
                Verifier payloadSha1 = SignerFactory.create(Verifier.Algorithm.HON_SHA1);
                if (payloadSha1 == null) {
                    return false;
                }
                // section
                SectionNode node = new SectionNode();
                node.type = type;
                // leading hex text of the payload's SHA-1
                int width = payloadSha1.size() << 1;
                // A BLE file opens with the payload's SHA-1 as hex text, twice the digest size in
                // characters (for example, 40 when size() is 20).
                byte[] hexDigest = new byte[width];
                if (width != stream.read(hexDigest)) {
                    return false;
                }
                // The hex text is part of the signed data, so it goes into both signature
                // verifiers but not into the SHA-1 it describes.
                payloadIh45.updateAll(hexDigest);
                payloadIh40.updateAll(hexDigest);
                // Payload length excludes the hex prefix, footer and signature.
                long length = size - 256 - IH45FirmwareParser.footer.length - width;
                for (long position = 0; position < length;) {
                    int max = (int) Math.min(block, length - position);
                    if (max != stream.read(data, 0, max)) {
                        return false;
                    }
                    payloadIh45.update(data, 0, max);
                    payloadIh40.update(data, 0, max);
                    payloadSha1.update(data, 0, max);
                    position += max;
                }
                byte[] digest = payloadSha1.digest();
                // The stored hex text is compared case-insensitively with the hex of the computed
                // SHA-1.
                if (!new String(hexDigest).equalsIgnoreCase(ByteUtils.bytes2HexStr_v3(digest))) {
                    return false;
                }
                byte[] footer = new byte[IH45FirmwareParser.footer.length];
                if (IH45FirmwareParser.footer.length != stream.read(footer)) {
                    return false;
                }
                if (!Arrays.equals(IH45FirmwareParser.footer, footer)) {
                    return false;
                }
                data = new byte[256];
                if (256 != stream.read(data)) {
                    return false;
                }
                if (payloadIh45.matches(data)) {
                    // The range starts right after the hex prefix, so its offset equals the prefix
                    // width.
                    node.range = new DataRange(width, (int) length);
                    image.sections.add(node);
                } else if (payloadIh40.matches(data)) {
                    node.range = new DataRange(width, (int) length);
                    image.sections.add(node);
                } else {
                    return false;
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }


    @Override
    public boolean parse() throws IOException {
        // A non-empty signature means the sectioned container, left to the base parser once the
        // leading text matches; the empty raw format goes to parseIh45.
        if (image.signature.length() > 0) {
            // check signature match
            stream.mark(0);
            byte[] sign = new byte[image.signature.length()];
            if (image.signature.length() != stream.read(sign) ||
                    !image.signature.equals(new String(sign))) {
                stream.reset();
                return false;
            } else {
                stream.reset();
                // Rewound first, so the base parser reads the signature again from the start.
                return super.parse();
            }
        } else {
            return parseIh45();
        }
    }

}
