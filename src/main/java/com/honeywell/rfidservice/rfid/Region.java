/*
 * Lists the selectable regulatory regions. Each has a display name and its equivalents in two SDK
 * region types, RegionCode and Reader.ReaderRegion. Many countries share a hardware code, so the
 * reverse lookups are many-to-one and resolve to the first matching constant in declaration order.
 * Positions in values() are also stored as indexes elsewhere in the package (BaseReader reads
 * Region.values()[DeviceConfig.flags]), so adding or reordering constants changes what a saved
 * index means.
 */
package com.honeywell.rfidservice.rfid;

import com.norrilin.RegionCode;
import com.uhf.api.cls.Reader;

public enum Region {
    China("China", RegionCode.China,Reader.ReaderRegion.RG_PRC),

    NA("NA", RegionCode.NA,Reader.ReaderRegion.RG_NA),

    Europe("Europe", RegionCode.Europe3,Reader.ReaderRegion.RG_EU3),

    /**
     * From here down, every entry except Korea, Unknown and OPEN reuses the NA or Europe3 codes,
     * so these cannot be told apart from those regions when mapped back.
     */
    Algeria("Algeria", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    ANZ("ANZ", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    Bangladesh("Bangladesh", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    Brazil("Brazil", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    BruneiDarussalam("Brunei Darussalam", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    Chile("Chile", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    HongKong("Hong Kong", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    India("India", RegionCode.Europe3,Reader.ReaderRegion.RG_EU3),
    Indonesia("Indonesia", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    Israel("Israel", RegionCode.NA,Reader.ReaderRegion.RG_NA),

    Korea("Korea", RegionCode.Korea,Reader.ReaderRegion.RG_KR),

    Malaysia("Malaysia", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    Peru("Peru", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    Russian("Russian", RegionCode.Europe3,Reader.ReaderRegion.RG_EU3),
    Singapore("Singapore", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    SouthAfrica("South Africa", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    Taiwan("Taiwan", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    Thailand("Thailand", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    VenezuelaRB("Venezuela, RB", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    Vietnam("Vietnam", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    Morocco("Morocco", RegionCode.Europe3,Reader.ReaderRegion.RG_EU3),
    Japan("Japan", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    Serbia("Serbia", RegionCode.NA,Reader.ReaderRegion.RG_NA),
    Bahrain("Bahrain", RegionCode.Europe3, Reader.ReaderRegion.RG_EU3),
    Qatar("Qatar", RegionCode.Europe3, Reader.ReaderRegion.RG_EU3),
    Tunisia("Tunisia", RegionCode.Europe3, Reader.ReaderRegion.RG_EU3),
    Aruba("Aruba", RegionCode.NA, Reader.ReaderRegion.RG_NA),
    Canada("Canada", RegionCode.NA, Reader.ReaderRegion.RG_NA),
    Mexico("Mexico", RegionCode.NA, Reader.ReaderRegion.RG_NA),
    SaudiArabia("Saudi Arabia", RegionCode.Europe3, Reader.ReaderRegion.RG_EU3),
    UAE("UAE", RegionCode.NA, Reader.ReaderRegion.RG_NA),
    Colombia("Colombia", RegionCode.NA, Reader.ReaderRegion.RG_NA),
    Kuwait("Kuwait", RegionCode.Europe3, Reader.ReaderRegion.RG_EU3),

    /**
     * Fallback that every lookup returns when it finds no match.
     */
    Unknown("Unknown", RegionCode.Unknown,Reader.ReaderRegion.RG_NONE),
    OPEN("OPEN", RegionCode.OPEN, Reader.ReaderRegion.RG_OPEN);

    private String mName;
    private RegionCode mSilionRegion;
    private Reader.ReaderRegion mSilionRegion_serialDevice;
    private Region(String name, RegionCode regionCode, Reader.ReaderRegion region_serialDevice) {
        mName = name;
        mSilionRegion = regionCode;
        mSilionRegion_serialDevice = region_serialDevice;
    }

    /**
     * Exact, case-sensitive match on the display name. "Hong Kong" finds HongKong, but "HongKong"
     * or "hong kong" give Unknown, and null also gives Unknown.
     */
    public static Region get(String name) {
        for (Region region : Region.values()) {
            if (region.mName.equals(name)) {
                return region;
            }
        }

        return Unknown;
    }

    RegionCode getSilionRegion() {
        return mSilionRegion;
    }
    Reader.ReaderRegion getSilionSerialDevice() {
        return mSilionRegion_serialDevice;
    }

    public String getName() {
        return mName;
    }

    /**
     * First match in declaration order: RegionCode.NA returns NA rather than Algeria, and Europe3
     * returns Europe rather than India.
     */
    static Region fromSilionRegion(RegionCode regionCode) {
        for (Region region : Region.values()) {
            if (region.getSilionRegion() == regionCode) {
                return region;
            }
        }

        return Unknown;
    }

    /**
     * Same first-match rule on the second code type; for example, RG_EU3 maps to Europe and
     * RG_NONE to Unknown.
     */
    static Region fromSilionSerialDevice(Reader.ReaderRegion region) {
        for (Region region1 : Region.values()) {
            if (region1.getSilionSerialDevice() == region) {
                return region1;
            }
        }
        return Unknown;
    }

    /**
     * Equals the constant's position in values(); a null region matches nothing and returns 0,
     * which is China.
     */
    static int indexOf(Region region) {
        for (int i = 0; i < Region.values().length; i++) {
            if (Region.values()[i] == region) {
                return i;
            }
        }
        return 0;
    }
}
