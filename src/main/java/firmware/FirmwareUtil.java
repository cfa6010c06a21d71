/*
 * Static helpers for section type codes, packed versions and the two known signature strings.
 */
package firmware;

/**
 * Tools
 */
class FirmwareUtil {
    public static SectionType sectionTypeAt(int code) {
        SectionType[] types = SectionType.values();
        // Codes are SectionType ordinals, so reordering its constants changes how files decode;
        // out-of-range codes give null.
        if (code >= 0 && code < types.length) {
            return types[code];
        }
        return null;
    }

    /**
     * Major goes in the high 16 bits and minor in the low 16; 3.3 packs to 0x30003 (196611), so
     * packed values order like versions.
     */
    public static int packVersion(int major, int minor) {
        return ((major << 16) | (minor & 0xFFFF));
    }

    public static String getVendorName() {
        return "ExampleVendor";
    }

    public static String getProductName() {
        return "ExampleRFID";
    }

    public static boolean isVendor(String value) {
        return getVendorName().equals(value);
    }

    public static int getBaseVersion() {
        // base version is 3.0
        return packVersion(3, 0);
    }
}
