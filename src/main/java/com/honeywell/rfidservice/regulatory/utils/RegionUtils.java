package com.honeywell.rfidservice.regulatory.utils;

import com.honeywell.rfidservice.RegulatoryRegion;
import com.honeywell.rfidservice.regulatory.Region;

/**
 * Converts between the reader's regions, the public regulatory regions and the regions of the
 * regulatory table, by name. Null in gives null out.
 */
public class RegionUtils {
    /**
     * Null for a region that no regulation covers (Unknown, OPEN).
     */
    public static RegulatoryRegion toRegulatoryRegion(com.honeywell.rfidservice.rfid.Region region) {
        if (region != null) {
            for (RegulatoryRegion regulatoryRegion : RegulatoryRegion.values()) {
                if (regulatoryRegion.getName().equals(region.getName())) {
                    return regulatoryRegion;
                }
            }
        }
        return null;
    }

    public static Region toRegion(RegulatoryRegion region) {
        return region == null ? null : Region.fromName(region.getName());
    }
}
