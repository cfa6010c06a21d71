/*
 * Mutable tree node the parsers fill: section type, payload range for leaf sections, its digest
 * verifier, child sections and JSON-derived properties.
 */
package firmware;

import crypto.Verifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Section model
 *
 */
class SectionNode {
    public SectionType type;
    public DataRange range;     // null for sections that hold children

    public Verifier digest;

    public final List<SectionNode> children = new ArrayList<>();
    public final Map<String, String> properties = new HashMap<>();
}
