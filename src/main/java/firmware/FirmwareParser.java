/*
 * Parses and checks the signed, sectioned container that starts with the image's signature text.
 * parse first peeks at the header version; for 3.3 and later, verifyHeader checks a signature over
 * the whole stream. parseBody then walks the section tree with readSection, hashing each section
 * and feeding each section's stored digest into its parent's verifier, and verifySection checks
 * every digest. Finally, resolveSections turns JSON property sections into key/value maps on the
 * image or on the firmware sections they describe. Each stage starts from the position marked on
 * entry and restored with reset.
 */
package firmware;

import crypto.Verifier;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic Firmware parser
 */
class FirmwareParser {

    private final ArrayInputStream stream;
    private final FirmwareImage image;

    public FirmwareParser(ArrayInputStream stream, FirmwareImage image) {
        this.stream = stream;
        this.image = image;
    }


    /**
     * Depth-first, pre-order search: returns the node itself if it matches, otherwise the first
     * match among its descendants in child order, or null.
     */
    private SectionNode findNode(SectionNode node, SectionType type) {
        if (node.type == type) {
            return node;
        }
        for (SectionNode child : node.children) {
            SectionNode childNode;
            if ((childNode = findNode(child, type)) != null) {
                return childNode;
            }
        }
        return null;
    }

    /**
     * After the signature text, skips the one-byte algorithm code and reads an int. Returns 0 for
     * an empty or mismatched signature, a short read, or the vendor signature, whose files carry
     * no version field, so those files skip verifyHeader.
     */
    private int readHeaderVersion() throws IOException {
        if (!image.signature.isEmpty()) {
            byte[] sign = new byte[image.signature.length()];
            if (image.signature.length() == stream.read(sign) &&
                image.signature.equals(new String(sign)) &&
                1 == stream.skip(1) && !FirmwareUtil.isVendor(image.signature)) {
                return stream.readInt(true, null);
            }
        }
        return 0;
    }

    /**
     * Reads, from the start of the stream: signature text, algorithm byte, optional version,
     * optional 256-byte signature field, section count, the sections, then the image-level digest.
     * Fills image.version and image.sections.
     */
    public boolean parseBody() throws IOException {
        // check signature match
        if (!image.signature.isEmpty()) {
            byte[] sign = new byte[image.signature.length()];
            if (image.signature.length() != stream.read(sign) ||
                !image.signature.equals(new String(sign))) {
                return false;
            }
        } else {
            return false;
        }
        // Algorithm
        Verifier.Algorithm algo = SignerFactory.algorithmAt(stream.read());
        if (algo == null) {
            return false;
        }
        Verifier sign = SignerFactory.create(algo);
        // The signature text is digested first, so the image digest covers it.
        if (sign == null || !sign.updateAll(image.signature.getBytes())) {
            return false;
        }
        // version
        if (!FirmwareUtil.isVendor(image.signature)) {
            // Vendor files leave version at 0, which is below every packed 3.x value and so
            // selects the pre-3.0 path in verifySection.
            image.version = stream.readInt(true, sign);
        }
        // signature field: skipped and digested as zeros
        if (image.version >= FirmwareUtil.packVersion(3, 3)) {
            // From 3.3 on, the header carries a 256-byte signature that verifyHeader checks; here
            // it is skipped and zeros are digested in its place, matching how verifyHeader hashed
            // it.
            byte[] signature = new byte[256];
            if (256 != stream.skip(256)) {
                return false;
            }
            Arrays.fill(signature, (byte) 0);
            sign.updateAll(signature);
        }
        // section
        long size = stream.readLong(true, sign);
        long i;
        for (i = 0; i < size; i += 1L) {
            SectionNode node = new SectionNode();
            if (!readSection(node, sign)) {
                break;
            }
            image.sections.add(node);
        }
        // Succeeds only when all size sections were read and the trailing image digest matches;
        // the null parent means this digest is not fed further.
        return i >= size && verifySection(sign, null);
    }


    /**
     * Searches each top-level section tree in list order and returns the first node of the given
     * type.
     */
    private SectionNode findNode(FirmwareImage image, SectionType type) {
        for (SectionNode section : image.sections) {
            SectionNode node;
            if ((node = findNode(section, type)) != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * Maps a properties section to the firmware section it describes, loads its JSON into that
     * section's properties, then does the same for nested property sections. For E710, the plain
     * section type is preferred and the 3_2 variant is used only when the plain one is absent;
     * unmatched types just recurse.
     */
    private void resolveFirmware(FirmwareImage image, SectionNode props) throws IOException {
        SectionNode section;
        switch (props.type) {
            case PROPERTIES_E710_SOFTWARE:
                section = findNode(image, SectionType.FIRMWARE_E710_SOFTWARE);
                if (section != null) {
                    break;
                }
                section = findNode(image, SectionType.FIRMWARE_E710_SOFTWARE_3_2);
                break;
            case PROPERTIES_E710_BASEBAND:
                section = findNode(image, SectionType.FIRMWARE_E710_BASEBAND);
                if (section != null) {
                    break;
                }
                section = findNode(image, SectionType.FIRMWARE_E710_BASEBAND_3_2);
                break;
            case PROPERTIES_SILION_IH25_FOTA:
                section = findNode(image, SectionType.FIRMWARE_SILION_IH25_FOTA);
                break;
            case PROPERTIES_SILION_SERIAL:
                section = findNode(image, SectionType.FIRMWARE_SILION_SERIAL);
                break;
            default:
                section = null;
        }
        if (section != null) {
            readProperties(props, section.properties);
        }
        if (props.children.size() > 0) {
            for (SectionNode child : props.children) {
                resolveFirmware(image, child);
            }
        }
    }

    /**
     * Numeric keys for "_d_" JSON entries: n in "_d_<n>" selects the user-facing key. BEGIN and
     * END bound the valid indexes and are never stored.
     */
    private enum PropertyKey {
        BEGIN(0, "<error-key>"),
        // index, user key
        PROTOCOL_VERSION(1, "protocol-version"),
        PROTOCOL_VERSION_NUM(2, "protocol-version-num"),

        // sentinel
        END(3, "<error-key>");

        private final int mIndex;
        private final String mUserKey;

        PropertyKey(int index, String userKey) {
            mIndex = index;
            mUserKey = userKey;
        }
    }

    /**
     * Reads the section's bytes as JSON text and copies selected values into properties. "_u_name"
     * is stored under "name"; "_d_<n>" is stored under the PropertyKey with index n, and other
     * indexes are dropped; keys with neither prefix are ignored. Example:
     * {"_u_model":"A1","_d_2":"7"} gives model=A1 and protocol-version-num=7.
     */
    private void readProperties(SectionNode node, Map<String, String> properties) throws IOException {
        DataRange range = node.range;
        int length = range.length;
        byte[] data = new byte[length];
        // Runs after parseBody has read past the payload, so exchangePosition is given the
        // payload's recorded offset before the read.
        stream.exchangePosition(range.offset);
        // A short read leaves properties unchanged.
        if (length == stream.read(data)) {
            String json = new String(data);
            try {
                JSONObject object = new JSONObject(json);
                Iterator<String> it = object.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (key.startsWith("_u_")) {
                        properties.put(key.substring(3), object.getString(key));
                    } else if (key.startsWith("_d_")) {
                        int index = Integer.parseInt(key.substring(3));
                        for (PropertyKey property : PropertyKey.values()) {
                            if (property.mIndex == index && property != PropertyKey.BEGIN &&
                                    property != PropertyKey.END) {
                                properties.put(property.mUserKey, object.getString(key));
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed document or a non-numeric "_d_" index ends processing; entries
                // stored before the error remain.
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Top-level PROPERTIES sections become image-wide properties and are removed from
     * image.sections, so FirmwareInfo does not list them; each other top-level section is searched
     * for per-firmware property sections.
     */
    private void resolveSections(FirmwareImage image) throws IOException {
        Iterator<SectionNode> it = image.sections.iterator();
        while (it.hasNext()) {
            SectionNode node = it.next();
            switch (node.type) {
                case PROPERTIES:
                    readProperties(node, image.properties);
                    // Removing through the iterator avoids a ConcurrentModificationException on
                    // the ArrayList.
                    it.remove();
                    break;
                default:
                    resolveFirmware(image, node);
                    break;
            }
        }
    }

    /**
     * Runs the stages in order, each from the marked start: version peek, header signature check
     * for 3.3+, body parse, then property resolution. On failure it resets to the mark and returns
     * false.
     */
    public boolean parse() throws IOException {
        stream.mark(0);
        int version = readHeaderVersion();
        stream.reset();
        stream.mark(0);
        // Example: 3.3 packs to 196611, so the check runs; 3.2 packs to 196610 and skips it.
        if (version >= FirmwareUtil.packVersion(3, 3) &&
                !verifyHeader(version)) {
            stream.reset();
            return false;
        }
        stream.reset();
        stream.mark(0);
        if (!parseBody()) {
            stream.reset();
            return false;
        }
        stream.reset();
        resolveSections(image);
        return true;
    }

    /**
     * Compares a computed digest with the one stored after the data and, when a parent verifier is
     * given, feeds the stored bytes into it. For 3.0+ files a length prefix comes first and must
     * fit in what remains; for SAME order it must equal verifier.size() and the bytes must equal
     * digest(), otherwise matches() judges the stored bytes. Pre-3.0 files carry no length prefix,
     * and only SAME-order verifiers can succeed.
     */
    private boolean verifySection(Verifier verifier, Verifier signature) throws IOException {
        if (image.version >= FirmwareUtil.getBaseVersion()) {
            // check signature
            long storedSize = stream.readLong(true, null);
            if (storedSize < 0 || storedSize > stream.available()) {
                return false;
            }
            // Bounding by available(), an int, keeps this cast from overflowing.
            int size = (int) storedSize;
            if (Verifier.ByteOrder.SAME == verifier.order()) {
                // stored digest must equal the computed one
                byte[] sign = verifier.digest();
                int len = verifier.size();
                if (sign == null || len <= 0 || size != len) {
                    return false;
                }

                byte[] signData = new byte[len];
                if (len == stream.read(signData, 0, len) && Arrays.equals(sign, signData)) {
                    if (signature != null) {
                        return signature.update(sign, 0, len);
                    }
                    return true;
                }
            } else {
                byte[] signData = new byte[size];
                if (size == stream.read(signData, 0, size) && verifier.matches(signData)) {
                    if (signature != null) {
                        return signature.update(signData, 0, size);
                    }
                    return true;
                }
            }
        } else {
            if (Verifier.ByteOrder.SAME == verifier.order()) {
                // stored digest must equal the computed one
                byte[] sign = verifier.digest();
                int len = verifier.size();
                if (sign == null || len <= 0) {
                    return false;
                }

                byte[] signData = new byte[len];
                if (len == stream.read(signData, 0, len) && Arrays.equals(sign, signData)) {
                    if (signature != null) {
                        return signature.update(sign, 0, len);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads one section recursively: type code, algorithm byte, optional name (3.1+), then either
     * a positive child count followed by the children, or a data length followed by the payload.
     * The section digest takes in the type code, the name and either the children's stored digests
     * or the payload, and is then checked by verifySection and fed into parent.
     */
    private boolean readSection(SectionNode node, Verifier parent) throws IOException {
        // section type
        int code = stream.readInt(true, null);
        // Type codes are SectionType ordinals; an out-of-range code fails this section.
        node.type = FirmwareUtil.sectionTypeAt(code);
        if (node.type == null) {
            return false;
        }
        // algorithm
        Verifier.Algorithm algo = SignerFactory.algorithmAt(stream.read());
        if (algo == null) {
            return false;
        }
        node.digest = SignerFactory.create(algo);
        if (node.digest == null) {
            return false;
        }
        // verify type
        if (!SignerFactory.verifyInt(node.digest, true, code)) {
            return false;
        }
        // section name
        if (image.version >= FirmwareUtil.packVersion(3, 1)) {
            // read section name
            int len = (int) (stream.readLong(true, node.digest) & 0xFF);
            // The length is read as a long, but only its low 8 bits are used, so names are 0 to
            // 255 bytes; for example, a stored 0x105 gives 5.
            byte[] name = new byte[len];
            if (len != stream.read(name, 0, len)) {
                return false;
            }
            node.digest.update(name, 0, len);
        }
        // section count
        long size = stream.readLong(true, node.digest);
        if (size > 0) {
            // parse section
            while (size > 0) {
                SectionNode child = new SectionNode();
                // Each child checks its own digest and feeds its stored digest into this node's
                // digest; one failing child fails this section.
                if (!readSection(child, node.digest)) {
                    break;
                }
                node.children.add(child);
                size -= 1;
            }
            if (size > 0) {
                return false;
            }
        } else {
            // parse section data
            size = stream.readLong(true, node.digest);
            // Offset of the first payload byte, recorded before reading so that readProperties and
            // FirmwareSection can locate the payload later.
            int position = stream.getPosition();

            // The payload is hashed in 2048-byte chunks; for example, 5000 bytes are read as 2048,
            // 2048 and 904.
            byte[] block = new byte[2048];
            long rest;
            for (rest = size; rest > 0;) {
                int read;
                if (rest > block.length) {
                    read = block.length;
                } else {
                    read = (int) rest;
                }
                if (read == stream.read(block, 0, read)) {
                    if (node.digest.update(block, 0, read)) {
                        rest -= read;
                        continue;
                    }
                }
                break;
            }
            // A short read, a failed digest update or a negative length rejects the section.
            if (rest > 0 || size < 0) {
                return false;
            }
            node.range = new DataRange(position, (int) size);
        }
        // signature
        return verifySection(node.digest, parent);
    }

    /**
     * Checks the whole-file signature of 3.3+ files. It hashes the header (signature text plus 5
     * bytes of algorithm code and version), then 256 zero bytes in place of the stored signature,
     * then every remaining byte, and compares the result with the stored 256 bytes. Example: an
     * 11-character signature gives a 16-byte header.
     */
    private boolean verifyHeader(int version) throws IOException {
        if (version >= FirmwareUtil.packVersion(3, 3)) {
            Verifier signer = SignerFactory.create(Verifier.Algorithm.HON_RSA_WITH_SHA256_2048);
            if (signer == null) {
                return false;
            }
            // header: 5 bytes & signature: 256 bytes
            int size = image.signature.length() + 5;

            byte[] signature = new byte[size];
            if (size != stream.read(signature) || !signer.updateAll(signature)) {
                return false;
            }
            // read signature
            signature = new byte[256];
            if (256 != stream.read(signature)) {
                return false;
            }
            // verify data
            byte[] zero = new byte[256];
            Arrays.fill(zero, (byte) 0);
            if (!signer.updateAll(zero)) {
                return false;
            }
            byte[] block = new byte[2048];
            while (stream.available() > 0) {
                int read = stream.read(block);
                if (read > 0 && signer.update(block, 0, read)) {
                    continue;
                }
                break;
            }
            // Any byte left unread, from a short read or a failed update, fails the check.
            if (stream.available() > 0) {
                return false;
            }
            return signer.matches(signature);
        }
        return true;
    }
}
