package app.rfid.reader;

import com.honeywell.rfidservice.rfid.RfidReader;

/**
 * What a regulatory rule's conditions look at: the reader, and the antenna value that the look-up
 * sets (RegionRegulatory passes the frequency asked about there); -1 while none is set.
 */
public class ReaderState {
    private RfidReader reader;
    private int antenna = -1;

    public RfidReader getReader() {
        return reader;
    }

    public void setReader(RfidReader reader) {
        this.reader = reader;
    }

    public int getAntenna() {
        return antenna;
    }

    public void setAntenna(int antenna) {
        this.antenna = antenna;
    }
}
