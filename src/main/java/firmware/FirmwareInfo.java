/*
 * Builds the public summary of a parsed FirmwareImage: a chipset guess, a FirmwareSection copy of
 * every top-level section, and the image-wide properties. The chipset comes from the top-level
 * section types, looking inside FIRMWARE containers recursively. Each recognised section
 * overwrites the previous guess, so the last one in file order wins, and Unknown remains when none
 * matches.
 */
package firmware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirmwareInfo {
    private Chipset chipset = Chipset.Unknown;
    private final List<FirmwareSection> sections = new ArrayList<>();
    private final Map<String, String> properties = new HashMap<>();

    FirmwareInfo(FirmwareImage image) {
        // find chip
        for (SectionNode section : image.sections) {
            // Section types not listed here, such as property sections, leave the chipset
            // unchanged.
            switch (section.type) {
                case FIRMWARE:
                    detectChipset(section);
                    break;
                case FIRMWARE_E710_SOFTWARE:
                case FIRMWARE_E710_BASEBAND:
                case FIRMWARE_E710_SOFTWARE_3_2:
                case FIRMWARE_E710_BASEBAND_3_2:
                    chipset = Chipset.E710;
                    break;
                case FIRMWARE_SILION_IH25_FOTA:
                case FIRMWARE_SILION_SERIAL:
                    chipset = Chipset.Silion;
                    break;
                case FIRMWARE_IH45_BLE:
                case FIRMWARE_IH45_BLE_3_2:
                case FIRMWARE_IH45_USB:
                    chipset = Chipset.IH45;
                    break;
            }
        }
        // sections
        buildSections(image.sections, sections);
        // properties
        properties.putAll(image.properties);
    }

    /**
     * Recurses through FIRMWARE containers in child order, so a later child, even one nested
     * deeper, overrides an earlier one.
     */
    private void detectChipset(SectionNode section) {
        switch (section.type) {
            case FIRMWARE:
                for (SectionNode node : section.children) {
                    detectChipset(node);
                }
                break;
            case FIRMWARE_E710_SOFTWARE:
            case FIRMWARE_E710_BASEBAND:
            case FIRMWARE_E710_SOFTWARE_3_2:
            case FIRMWARE_E710_BASEBAND_3_2:
                chipset = Chipset.E710;
                return;
            case FIRMWARE_SILION_IH25_FOTA:
            case FIRMWARE_SILION_SERIAL:
                chipset = Chipset.Silion;
                return;
            case FIRMWARE_IH45_BLE:
            case FIRMWARE_IH45_BLE_3_2:
            case FIRMWARE_IH45_USB:
                chipset = Chipset.IH45;
                return;
            default:
                break;
        }
    }

    public Chipset getChipset() {
        return chipset;
    }

    /**
     * Each node becomes a FirmwareSection, which converts its own children recursively; the
     * SectionNode objects are not kept.
     */
    private void buildSections(List<SectionNode> nodes, List<FirmwareSection> sections) {
        for (SectionNode node : nodes) {
            sections.add(new FirmwareSection(node));
        }
    }

    /**
     * Returns the live list, so changes made by one caller are seen by later callers.
     */
    public List<FirmwareSection> getSections() {
        return sections;
    }
}
