package firmware;

import java.io.InputStream;

public class FirmwareHandle {

    private int index = -1;

    private final FirmwareManager table = new FirmwareManager(null);

    /**
     * Stream byte source
     */
    private final InputStream stream;

    FirmwareHandle(InputStream is) {
        stream = is;
        index = table.open(is);
    }

    public synchronized int size() {
        return table.parseFirmware(index);
    }

    public synchronized FirmwareManager.ExtractResult entry() {
        return table.getResult(index);
    }

    public synchronized FirmwareInfo image() {
        return table.getTree(index);
    }

    public synchronized int version() {
        return table.close(index);
    }

    public void close() {
    }
}
