package com.honeywell.rfidservice.rfid;

import app.reader.ReaderException2;
import com.honeywell.rfidservice.readers.E710.FrequencyBand;

import java.util.TreeSet;

/**
 * The Silion module's frequency table: every channel (kHz) it hops on, in ascending order, which
 * is also the order of the one-bit-per-channel enable map that the handle keeps (bit i is
 * frequencies[i]). The channels are those of the reader's bands in FrequencyBand.
 */
public class RegionConfig {
    public static final int[] frequencies = allChannels();

    public static final int[] frequencyTable = frequencies;

    private static int[] allChannels() {
        TreeSet<Integer> set = new TreeSet<>();
        for (FrequencyBand band : FrequencyBand.values()) {
            for (int f : band.hopTable) {
                set.add(f);
            }
        }
        int[] table = new int[set.size()];
        int i = 0;
        for (int f : set) {
            table[i++] = f;
        }
        return table;
    }

    /**
     * The region's band channels; a region without a band gets the whole table, which the
     * callers then cut to the region's regulatory ranges.
     */
    public static int[] getFrequencies(Region region) {
        try {
            return FrequencyBand.fromRegion(region).hopTable.clone();
        } catch (ReaderException2 e) {
            return frequencies.clone();
        }
    }

    public static int[] getFrequencyTable(Region region) {
        return getFrequencies(region);
    }
}
