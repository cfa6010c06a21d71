/*
 * Parse target for one container format: the expected leading signature text, the sections and
 * image-wide properties a parser fills, and the version, which parsers compare against packVersion
 * values.
 */
package firmware;

import crypto.Verifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Image
 *
 */
class FirmwareImage {

    public final List<SectionNode> sections = new ArrayList<>();
    final Map<String, String> properties = new HashMap<>();

    public final Verifier digest;
    public final String signature;

    int version = 0; // not read for vendor files

    public FirmwareImage(String signature, Verifier digest) {
        this.signature = signature;
        this.digest = digest;
    }
}
