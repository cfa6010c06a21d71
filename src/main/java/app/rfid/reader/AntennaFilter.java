package app.rfid.reader;

import java.util.ArrayList;
import java.util.List;

/**
 * The freqList condition: accepts a state whose antenna value is in the list, and a state without
 * one.
 */
public class AntennaFilter implements ReadFilter {
    private final List<Integer> values;

    public AntennaFilter(List<Integer> values) {
        this.values = new ArrayList<>(values);
    }

    @Override
    public boolean accept(ReaderState state) {
        return state.getAntenna() < 0 || values.contains(state.getAntenna());
    }
}
