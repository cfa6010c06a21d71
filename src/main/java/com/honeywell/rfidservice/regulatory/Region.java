package com.honeywell.rfidservice.regulatory;

import com.honeywell.rfidservice.RegulatoryRegion;

/**
 * A region of the regulatory table, known by its name in Region_Regulatory.xml. Regions of the
 * same name are equal.
 */
public final class Region {
    private final String name;

    private Region(String name) {
        this.name = name;
    }

    /**
     * The region of that name, or null when no RegulatoryRegion has it.
     */
    public static Region fromName(String name) {
        for (RegulatoryRegion region : RegulatoryRegion.values()) {
            if (region.getName().equals(name)) {
                return new Region(name);
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && name.equals(((Region) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
