/*
 * Describes each regional RFID frequency band as an id byte, a name and a flat channel table built
 * from one or more evenly spaced hop segments. The constructor lays the channels out in kHz in
 * hopTable and stores each channel's position in frequencies, so the two arrays line up index by
 * index. The conversion methods search one array and return the value at the same position in the
 * other. Static helpers look bands up by id or by Region/RegionV2 and map back, throwing
 * ReaderException2 when nothing matches.
 */
package com.honeywell.rfidservice.readers.E710;

import app.reader.ReaderException2;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RegionV2;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every constant's id is distinct and below 0x80, so comparing the byte id with an int argument
 * needs no sign handling, and a lookup by id finds at most one band.
 */
public enum FrequencyBand {
    FCC(0x03, "FCC",
            new HopSegment(902750, 500, 50)   // 902.75 ~ 927.25MHz, 50 channels
    ),
    ETSI_LOWER(0x04, "ETSI Lower",
            new HopSegment(865900, 600, 4) // 865.9 ~ 867.7MHz, 4 channels
    ),
    CHINA_MAINLAND(0x00, "China Mainland",
            new HopSegment(920625, 250, 16)   // 920.625 ~ 924.375 MHz, 16 channels
    ),
    /**
     * The only band with two segments: channels 0 to 9 come from the first and 10 to 34 from the
     * second, 35 in all, with a gap between 907250 and 915250 kHz.
     */
    BRAZIL(0x0B, "Brazil",
            new HopSegment(902750, 500, 10),  // 902.75 ~ 907.25MHz, 10 channels
            new HopSegment(915250, 500, 25)   // 915.25 ~ 927.25MHz, 25 channels
    ),
    JAPAN(0x05, "Japan",
            new HopSegment(917000, 1200, 4)   // 917 ~ 920.6MHz, 4 channels
    ),
    THAILAND(0x10, "Thailand",
            new HopSegment(920250, 500, 10)   // 920.25 ~ 924.75MHz, 10 channels
    ),
    KOREA(0x0A, "Korea",
            new HopSegment(917300, 600, 6)      // 917.3 ~ 920.3MHz, 6 channels
    ),
    SINGAPORE(0x11, "Singapore",
            new HopSegment(920750, 500, 10)   // 920.75 ~ 925.25MHz, 10 channels
    ),
    INDONESIA(0x07, "Indonesia",
            new HopSegment(921250, 500, 4)   // 921.25 ~ 922.75MHz, 4 channels
    ),
    HONG_KONG(0x0D, "Hong Kong",
            new HopSegment(920250, 500, 10)   // 920.25 ~ 924.75MHz, 10 channels
    ),
    INDIA(0x0E, "India",
            new HopSegment(865300, 600, 4)  // 865.3 ~ 867.1MHz, 4 channels
    ),
    SERBIA(0x1B, "Serbia",
            new HopSegment(915300, 400, 14)   // 915.3 ~ 920.5MHz, 14 channels
    ),
    BAHRAIN(0x1C, "Bahrain",
            new HopSegment(865900, 600, 4) // 865.9 ~ 867.7MHz, 4 channels
    ),
    QATAR(0x1D, "Qatar",
            new HopSegment(865900, 600, 4) // 865.9 ~ 867.7MHz, 4 channels
    ),
    TUNISIA(0x1E, "Tunisia",
            new HopSegment(865900, 600, 4) // 865.9 ~ 867.7MHz, 4 channels
    ),
    ARUBA(0x1F, "Aruba",
            new HopSegment(902750, 500, 50)   // 902.75 ~ 927.25MHz, 50 channels
    ),
    CANADA(0x20, "Canada",
            new HopSegment(902750, 500, 50)   // 902.75 ~ 927.25MHz, 50 channels
    ),
    CHILE(0x21, "Chile",
            new HopSegment(902750, 500, 50)   // 902.75 ~ 927.25MHz, 50 channels
    ),
    MEXICO(0x22, "Mexico",
            new HopSegment(902750, 500, 50)   // 902.75 ~ 927.25MHz, 50 channels
    ),
    SAUDI_ARABIA(0x23, "Saudi Arabia",
            new HopSegment(865100, 200, 14) // 865.1 ~ 867.7MHz, 14 channels
    ),
    UAE(0x24, "UAE",
            new HopSegment(915300, 400, 14)   // 915.3 ~ 920.5MHz, 14 channels
    ),
    COLOMBIA(0x25, "Colombia",
            new HopSegment(915250, 500, 25)   // 915.25 ~ 927.25MHz, 25 channels
    ),
    KUWAIT(0x26, "Kuwait",
            new HopSegment(865100, 200, 14) // 865.1 ~ 867.7MHz, 14 channels
    ),
    MALAYSIA(0x0c, "Malaysia",
            new HopSegment(919250, 500, 8) // 919.25 ~ 922.75MHz, 8 channels
    ),
    SOUTH_AFRICA(0x0F, "South Africa",
            new HopSegment(915600, 200, 17) // 915.6 ~ 918.8MHz, 17 channels
    ),
    PERU(0x19, "Peru",
            new HopSegment(916750, 500, 23) // 916.75 ~ 927.75MHz, 23 channels
    );

    /**
     * One run of evenly spaced channels; channel i sits at startFrequency + i * channelSpacing
     * kHz, so KOREA's last channel is 917300 + 5 * 600 = 920300.
     */
    private static class HopSegment {
        final int startFrequency;         // Frequency in kHz
        final int channelSpacing;         // Channel spacing in kHz
        final int channelCount;           // Number of channels

        HopSegment(int start, int spacing, int count) {
            this.startFrequency = start;
            this.channelSpacing = spacing;
            this.channelCount = count;
        }
    }

    public final byte id;
    public final String description;
    /**
     * Total channel count over all segments, which is also the length of both arrays.
     */
    public final int nums;
    /**
     * Channel frequencies in kHz, in segment order, then in channel order within each segment.
     */
    public final int[] hopTable;
    /**
     * Always holds 0 to nums-1, the position of each channel, rather than a frequency.
     */
    public final int[] frequencies;

    // Constructor
    FrequencyBand(int id, String description, HopSegment... segments) {
        // Masking and casting keep only the low 8 bits of the given id.
        this.id = (byte)(id & 0xFF);

        // calc total num
        int n = 0;
        // The first pass only sums channel counts so both arrays can be sized before they are
        // filled.
        for (HopSegment seg : segments) {
            n += seg.channelCount;
        }
        this.nums = n;
        this.hopTable = new int[nums];
        this.frequencies = new int[nums];

        int index = 0;
        // index keeps running across segments, so for BRAZIL the second segment starts filling at
        // position 10.
        for (HopSegment seg : segments) {
            for (int i = 0; i < seg.channelCount; i++) {
                hopTable[index] = seg.startFrequency + i * seg.channelSpacing;
                // For FCC this gives hopTable[1] = 903250 and frequencies[1] = 1.
                frequencies[index] = index;

                index++;
            }
        }

        this.description = description;
    }

    // Get id
    public byte value() {
        return id;
    }

    /**
     * Returns the enum's own array object on every call, so all callers share it.
     */
    public int[] getHopTable() {
        return hopTable;
    }

    /**
     * Maps each kHz value to its channel index by linear search. A single value missing from the
     * table makes the whole result null rather than partly filled. For ETSI_LOWER, {866500,
     * 865900} gives {1, 0}, and an empty input gives an empty array.
     */
    public Integer[] toFrequencies(Integer[] hops) {
        Integer[] ret = new Integer[hops.length];
        for (int i = 0; i < hops.length; i++) {
            int j = 0;
            for (; j < hopTable.length; j++) {
                if (hopTable[j] == hops[i]) {
                    ret[i] = frequencies[j];
                    break;
                }
            }
            // j only reaches hopTable.length when the inner loop found no match.
            if (j >= hopTable.length) {
                return null;
            }
        }
        return ret;
    }

    /**
     * Single-value form of the same search; returns null when the kHz value is not one of this
     * band's channels.
     */
    public Integer toFrequency(int hop) {
        for (int i = 0; i < hopTable.length; i++) {
            if (hopTable[i] == hop) {
                return frequencies[i];
            }
        }
        return null;
    }

    /**
     * Works like the array form; a null element throws NullPointerException when it is unboxed for
     * the comparison.
     */
    public Integer[] toFrequencies(List<Integer> hops) {
        Integer[] ret = new Integer[hops.size()];
        for (int i = 0; i < hops.size(); i++) {
            int j = 0;
            for (; j < hopTable.length; j++) {
                if (hopTable[j] == hops.get(i)) {
                    ret[i] = frequencies[j];
                    break;
                }
            }
            if (j >= hopTable.length) {
                return null;
            }
        }
        return ret;
    }

    /**
     * Reverse of toFrequencies, turning channel indexes into kHz: JAPAN maps {0, 3} to {917000,
     * 920600}, and any index outside 0 to nums-1 makes the result null.
     */
    public int[] toHopTable(int[] frequency){
        int[] ret = new int[frequency.length];
        for (int i = 0; i < frequency.length; i++) {
            int j = 0;
            for (; j < frequencies.length; j++) {
                if (frequencies[j] == frequency[i]) {
                    ret[i] = hopTable[j];
                    break;
                }
            }
            if (j >= frequencies.length) {
                return null;
            }
        }
        return ret;
    }

    /**
     * Linear scan by id that throws, rather than returning null, when no band has the id.
     */
    public static String freqBandDescription(int id) throws ReaderException2 {
        for (FrequencyBand fb : FrequencyBand.values()) {
            if (fb.id == id) {
                return fb.description;
            }
        }

        throw new ReaderException2("Failed to convert int(" + id + ") to readable frequency band");
    }

    /**
     * Same scan as freqBandDescription, but returns the band constant itself.
     */
    public static FrequencyBand frequencyBand(int id) throws ReaderException2 {
        for (FrequencyBand fb : FrequencyBand.values()) {
            if (fb.id == id) {
                return fb;
            }
        }

        throw new ReaderException2("Failed to convert int(" + id + ") to readable frequency band");
    }

    // List all the frequencies
    public static int[] getAllHopTable() {
        // The set drops kHz values shared by several bands, such as the FCC table that ARUBA,
        // CANADA, CHILE and MEXICO repeat. Because a HashSet has no defined order, neither does
        // the returned array.
        Set<Integer> set = new HashSet<>();

        for (FrequencyBand r : FrequencyBand.values()) {
            for (int x : r.hopTable) {
                set.add(x);
            }
        }

        Integer[] list = set.toArray(new Integer[]{});
        int[] ra = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            ra[i] = list[i];
        }
        return ra;
    }

    // Translate between frequency band and region
    public static FrequencyBand fromRegion(Region region) throws ReaderException2 {
        // Each listed region maps to its own band, so toRegion reverses this mapping. A region
        // with no case here throws ReaderException2, and a null region makes the switch throw
        // NullPointerException.
        switch (region) {
            case NA:
                return FCC;
            case Europe:
                return ETSI_LOWER;
            case China:
                return CHINA_MAINLAND;
            case Brazil:
                return BRAZIL;
            case Japan:
                return JAPAN;
            case Thailand:
                return THAILAND;
            case Korea:
                return KOREA;
            case Singapore:
                return SINGAPORE;
            case Indonesia:
                return INDONESIA;
            case HongKong:
                return HONG_KONG;
            case India:
                return INDIA;
            case Serbia:
                return SERBIA;
            case Bahrain:
                return BAHRAIN;
            case Qatar:
                return QATAR;
            case Tunisia:
                return TUNISIA;
            case Aruba:
                return ARUBA;
            case Canada:
                return CANADA;
            case Chile:
                return CHILE;
            case Mexico:
                return MEXICO;
            case SaudiArabia:
                return SAUDI_ARABIA;
            case UAE:
                return UAE;
            case Colombia:
                return COLOMBIA;
            case Kuwait:
                return KUWAIT;
            case Malaysia:
                return MALAYSIA;
            case SouthAfrica:
                return SOUTH_AFRICA;
            case Peru:
                return PERU;
            default:
                throw new ReaderException2("Region " + region + " not support");
        }
    }
    /**
     * Same mapping as fromRegion for RegionV2, and toRegionV2 reverses it in the same way.
     */
    public static FrequencyBand fromRegionV2(RegionV2 region) throws ReaderException2 {
        switch (region) {
            case NA:
                return FCC;
            case Europe:
                return ETSI_LOWER;
            case China:
                return CHINA_MAINLAND;
            case Brazil:
                return BRAZIL;
            case Japan:
                return JAPAN;
            case Thailand:
                return THAILAND;
            case Korea:
                return KOREA;
            case Singapore:
                return SINGAPORE;
            case Indonesia:
                return INDONESIA;
            case HongKong:
                return HONG_KONG;
            case India:
                return INDIA;
            case Serbia:
                return SERBIA;
            case Bahrain:
                return BAHRAIN;
            case Qatar:
                return QATAR;
            case Tunisia:
                return TUNISIA;
            case Aruba:
                return ARUBA;
            case Canada:
                return CANADA;
            case Chile:
                return CHILE;
            case Mexico:
                return MEXICO;
            case SaudiArabia:
                return SAUDI_ARABIA;
            case UAE:
                return UAE;
            case Colombia:
                return COLOMBIA;
            case Kuwait:
                return KUWAIT;
            case Malaysia:
                return MALAYSIA;
            case SouthAfrica:
                return SOUTH_AFRICA;
            case Peru:
                return PERU;
            default:
                throw new ReaderException2("Region " + region + " not support");
        }
    }

    /**
     * Every current constant has a case, so the default is reached only by a constant added
     * without one. For example, ETSI_LOWER maps back to Europe and FCC to NA.
     */
    public static Region toRegion(FrequencyBand fb) throws ReaderException2 {
        switch (fb) {
            case CHINA_MAINLAND:
                return Region.China;
            case FCC:
                return Region.NA;
            case ETSI_LOWER:
                return Region.Europe;
            case BRAZIL:
                return Region.Brazil;
            case JAPAN:
                return Region.Japan;
            case THAILAND:
                return Region.Thailand;
            case KOREA:
                return Region.Korea;
            case SINGAPORE:
                return Region.Singapore;
            case INDONESIA:
                return Region.Indonesia;
            case HONG_KONG:
                return Region.HongKong;
            case INDIA:
                return Region.India;
            case SERBIA:
                return Region.Serbia;
            case BAHRAIN:
                return Region.Bahrain;
            case QATAR:
                return Region.Qatar;
            case TUNISIA:
                return Region.Tunisia;
            case ARUBA:
                return Region.Aruba;
            case CANADA:
                return Region.Canada;
            case CHILE:
                return Region.Chile;
            case MEXICO:
                return Region.Mexico;
            case SAUDI_ARABIA:
                return Region.SaudiArabia;
            case UAE:
                return Region.UAE;
            case COLOMBIA:
                return Region.Colombia;
            case KUWAIT:
                return Region.Kuwait;
            case MALAYSIA:
                return Region.Malaysia;
            case SOUTH_AFRICA:
                return Region.SouthAfrica;
            case PERU:
                return Region.Peru;
            default:
                throw new ReaderException2("FrequencyBand " + fb + " not support");
        }
    }

    /**
     * Mirrors toRegion case for case, returning RegionV2 values.
     */
    public static com.honeywell.rfidservice.rfid.RegionV2 toRegionV2(FrequencyBand fb) throws ReaderException2 {
        switch (fb) {
            case CHINA_MAINLAND:
                return RegionV2.China;
            case FCC:
                return RegionV2.NA;
            case ETSI_LOWER:
                return RegionV2.Europe;
            case BRAZIL:
                return RegionV2.Brazil;
            case JAPAN:
                return RegionV2.Japan;
            case THAILAND:
                return RegionV2.Thailand;
            case KOREA:
                return RegionV2.Korea;
            case SINGAPORE:
                return RegionV2.Singapore;
            case INDONESIA:
                return RegionV2.Indonesia;
            case HONG_KONG:
                return RegionV2.HongKong;
            case INDIA:
                return RegionV2.India;
            case SERBIA:
                return RegionV2.Serbia;
            case BAHRAIN:
                return RegionV2.Bahrain;
            case QATAR:
                return RegionV2.Qatar;
            case TUNISIA:
                return RegionV2.Tunisia;
            case ARUBA:
                return RegionV2.Aruba;
            case CANADA:
                return RegionV2.Canada;
            case CHILE:
                return RegionV2.Chile;
            case MEXICO:
                return RegionV2.Mexico;
            case SAUDI_ARABIA:
                return RegionV2.SaudiArabia;
            case UAE:
                return RegionV2.UAE;
            case COLOMBIA:
                return RegionV2.Colombia;
            case KUWAIT:
                return RegionV2.Kuwait;
            case MALAYSIA:
                return RegionV2.Malaysia;
            case SOUTH_AFRICA:
                return RegionV2.SouthAfrica;
            case PERU:
                return RegionV2.Peru;
            default:
                throw new ReaderException2("FrequencyBand " + fb + " not support");
        }
    }


}
