/*
 * Searches and visits firmware section trees depth first, each section before its children and
 * top-level sections in the order getSections returns them. findNode returns the first section of
 * the requested type, or null, and forEachNode calls the visitor on every section.
 */
package firmware;

public class TreeWalker {
    /**
     * The node is checked before its children, so a matching parent wins over matching
     * descendants.
     */
    private static FirmwareSection findNode(FirmwareSection node, SectionType type) {
        if (node.getType() == type) {
            return node;
        }
        for (FirmwareSection n : node.getChildren()) {
            FirmwareSection found = findNode(n, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static FirmwareSection findNode(FirmwareInfo tree, SectionType type) {
        for (FirmwareSection n : tree.getSections()) {
            FirmwareSection found = findNode(n, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void forEachNode(FirmwareSection node, NodeVisitor visitor) {
        visitor.visit(node);
        for (FirmwareSection n : node.getChildren()) {
            forEachNode(n, visitor);
        }
    }

    public static void forEachNode(FirmwareInfo tree, NodeVisitor visitor) {
        for (FirmwareSection n : tree.getSections()) {
            forEachNode(n, visitor);
        }
    }

    public interface NodeVisitor {
        void visit(FirmwareSection node);
    }
}
