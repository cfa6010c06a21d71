package app.rfid.reader;

import com.honeywell.rfidservice.regulatory.Region;
import com.honeywell.rfidservice.rfid.RfidReader;

/**
 * The "$(nHops) op N" condition: compares the number of frequencies in the reader's hop table for
 * the region with N. The operator is a mask: 1 greater, 2 equal, 4 less (">=" is 3). Without a
 * reader or a hop table the condition does not hold.
 */
public class HopTableFilter implements ReadFilter {
    private final Region region;
    private final int operator;
    private final int hops;

    public HopTableFilter(Region region, int operator, int hops) {
        this.region = region;
        this.operator = operator;
        this.hops = hops;
    }

    @Override
    public boolean accept(ReaderState state) {
        RfidReader reader = state.getReader();
        int[] table = reader == null ? null
                : reader.getEntireFreqHopTable(com.honeywell.rfidservice.rfid.Region.get(region.getName()));
        if (table == null) {
            return false;
        }
        int n = table.length;
        return ((operator & 1) != 0 && n > hops) || ((operator & 2) != 0 && n == hops)
                || ((operator & 4) != 0 && n < hops);
    }
}
