package stubs.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in: the part of a reader device that carries its reader Module, shared by the Bluetooth
 * reader device (ReaderDevice) and the USB handle (UsbHandle). It hands the module the bytes meant
 * for it, on the device's own thread, and sends what the module answers over its own link; while
 * the module runs an inventory it reports the EPCs in its field, with an RSSI and antenna, until
 * it is stopped. It holds none of the SDK's logic.
 */
public abstract class ModuleCarrier {
    protected final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "reader-device");
        t.setDaemon(true);
        return t;
    });
    private Module module;
    private List<String> epcs = new ArrayList<>();
    private ScheduledFuture<?> inventory;

    public synchronized void setModule(Module module) {
        this.module = module;
    }

    /**
     * The EPCs (hex) in the reader's field from now on; an empty call clears the field.
     */
    public synchronized void tags(String... epcs) {
        this.epcs = new ArrayList<>(Arrays.asList(epcs));
    }

    /**
     * Called by the module: reports each EPC in the field every 100 ms until stopInventory.
     */
    public synchronized void startInventory() {
        if (inventory == null) {
            inventory = thread.scheduleAtFixedRate(this::report, 0, 100, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stopInventory() {
        if (inventory != null) {
            inventory.cancel(false);
            inventory = null;
        }
    }

    /**
     * Sends bytes from the reader module over the device's link.
     */
    public abstract void send(byte[] bytes);

    /**
     * Bytes for the reader module; without one they are lost.
     */
    protected void toModule(byte[] bytes) {
        Module current;
        synchronized (this) {
            current = module;
        }
        if (current != null) {
            thread.execute(() -> current.received(bytes, this));
        }
    }

    private void report() {
        List<String> field;
        Module current;
        synchronized (this) {
            field = epcs;
            current = module;
        }
        for (int i = 0; i < field.size() && current != null; i++) {
            send(current.tagReport(field.get(i), -40 - 3 * i, 1));
        }
    }
}
