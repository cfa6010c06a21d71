/*
 * Public copy of one SectionNode: type, payload offset and length, properties and converted
 * children, built recursively from the node tree at construction; the node's verifier is not
 * carried over. Callers locate a leaf section's bytes in the original stream with getOffset and
 * getLength, and read JSON-derived settings with getProperty or getPropertiesWithPrefix.
 */
package firmware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Section
 */
public class FirmwareSection {

    private final Map<String, String> properties = new HashMap<>();
    private final List<FirmwareSection> children = new ArrayList<>();

    private final SectionType type;
    private final int offset;
    private final int length;

    FirmwareSection(SectionNode node) {
        type = node.type;
        // Container sections have no range and report 0 for both, so a length of 0 can mean either
        // an empty payload or a container.
        if (node.range != null) {
            offset = node.range.offset;
            length = node.range.length;
        } else {
            offset = 0;
            length = 0;
        }
        properties.putAll(node.properties);
        buildChildren(node.children, children);
    }

    private void buildChildren(List<SectionNode> nodes, List<FirmwareSection> sections) {
        for (SectionNode node : nodes) {
            sections.add(new FirmwareSection(node));
        }
    }

    /**
     * For firmware only
     */
    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    public List<FirmwareSection> getChildren() {
        return children;
    }

    public SectionType getType() {
        return type;
    }

    public String getProperty(String key, String defValue) {
        if (properties.containsKey(key)) {
            return properties.get(key);
        }
        return defValue;
    }

    /**
     * Returns a new map whose matched keys keep their prefix; for example, prefix "fw." keeps
     * "fw.ver" as it is. An empty prefix copies every property.
     */
    public Map<String, String> getPropertiesWithPrefix(String prefix) {
        Map<String, String> ret = new HashMap<>();
        for (Map.Entry<String, String> item : properties.entrySet()) {
            String key = item.getKey();
            if (key.startsWith(prefix)) {
                ret.put(key, item.getValue());
            }
        }
        return ret;
    }
}
