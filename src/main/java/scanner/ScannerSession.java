/*
 * Wraps one named AIDC reader whose RFID traffic travels as menu commands. The constructor claims
 * the reader at once; releaseReader and ensureReaderOpen let callers drop and reclaim it while
 * keeping listeners. Outgoing hex text goes through sendMenuCommand. Incoming responses are parsed
 * in menuListener: fixed markers become trigger and mode callbacks on the DeviceCallback, and
 * anything else is decoded to bytes and delivered to every registered DataReceiver. readerLock
 * guards barcodeReader, and the listener set is guarded by its own monitor.
 */
package scanner;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.InvalidScannerNameException;
import com.honeywell.aidc.MenuCommandEvent;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.honeywell.rfidservice.TriggerMode;
import com.peltanex.util.ByteUtil;

import app.rfid.command.DeviceCallback;

import java.util.HashSet;
import java.util.Set;

public class ScannerSession {

    private final AidcManager aidcManager;
    private final String scannerName;
    /**
     * Being a set, a receiver registered twice still gets each response once.
     */
    private final Set<DataReceiver> tagListeners;
    /**
     * Decides whether trigger markers are reported as inventory start/stop or as scan-key down/up;
     * callers and mode markers from the reader both change it.
     */
    private TriggerMode triggerMode;
    private DeviceCallback listener;
    private final Object readerLock;
    private BarcodeReader barcodeReader;

    public ScannerSession(AidcManager aidcManager, String scannerName) throws ScannerUnavailableException,
            InvalidScannerNameException {
        this.tagListeners = new HashSet<>();
        this.triggerMode = TriggerMode.RFID;
        this.readerLock = new Object();
        this.aidcManager = aidcManager;
        this.scannerName = scannerName;
        // Failures are caught inside ensureReaderOpen, so construction can finish with no reader
        // held and later commands are dropped.
        ensureReaderOpen();
    }

    /**
     * Releases the reader and forgets every tag listener; the inventory listener and trigger mode
     * remain.
     */
    public void closeSession() {
        releaseBarcodeReader();
        synchronized (tagListeners) {
            tagListeners.clear();
        }
    }

    /**
     * Returns true whether or not a reader was held.
     */
    public boolean releaseReader() {
        synchronized (this) {
            releaseBarcodeReader();
        }
        return true;
    }

    /**
     * Claims only when no reader is held, so a call while open just returns true; false means
     * creating or claiming failed.
     */
    public boolean ensureReaderOpen() {
        synchronized (this) {
            synchronized (readerLock) {
                if (barcodeReader == null) {
                    try {
                        claimReader();
                    } catch (InvalidScannerNameException e) {
                        e.printStackTrace();
                        return false;
                    } catch (ScannerUnavailableException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }
        }
    }

    public void setTriggerMode(TriggerMode triggerMode) {
        this.triggerMode = triggerMode;
        if (listener != null) {
            listener.onModeSwitch((triggerMode == TriggerMode.RFID) ? 1 : 0);
        }
    }

    public void applyTriggerMode(TriggerMode triggerMode) {
        this.triggerMode = triggerMode;
    }

    /**
     * A reader that fails to claim is closed and cleared before the exception is rethrown, so
     * barcodeReader never holds an unclaimed reader. Listeners are attached only after a
     * successful claim, and each new reader gets them again.
     */
    private void claimReader() throws InvalidScannerNameException, ScannerUnavailableException {
        synchronized (readerLock) {
            barcodeReader = aidcManager.createBarcodeReader(scannerName);
            try {
                barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                barcodeReader.close();
                barcodeReader = null;
                throw e;
            }
            barcodeReader.addMenuCommandListener(menuListener);
            barcodeReader.addTriggerListener(triggerListener);
        }
    }

    private void releaseBarcodeReader() {
        synchronized (readerLock) {
            if (barcodeReader != null) {
                barcodeReader.release();
                barcodeReader.close();
                // Clearing the field makes ensureReaderOpen claim afresh.
                barcodeReader = null;
            }
        }
    }

    /**
     * Drops the command when no reader is held. Longer commands go out in order under readerLock,
     * so no other command interleaves: 300 characters are sent as 128, 128 and 44.
     */
    public void sendMenuCommand(String command) throws UnsupportedPropertyException {
        synchronized (readerLock) {
            if (barcodeReader == null) {
                return;
            }

            if (command.length() <= 128) {
                barcodeReader.sendMenuCommand("PROPERTY_SENDMENU", command);
            } else {
                // Longer commands are sent in chunks of at most 128 characters
                int offset = 0;
                String chunk;

                while (offset < command.length()) {
                    int chunkSize = Math.min(128, command.length() - offset);
                    chunk = command.substring(offset, offset + chunkSize);
                    barcodeReader.sendMenuCommand("PROPERTY_SENDMENU", chunk);
                    offset += chunkSize;
                }
            }
        }
    }

    public void removeTagListener(DataReceiver listener) {
        synchronized (tagListeners) {
            tagListeners.remove(listener);
        }
    }

    public void addTagListener(DataReceiver listener) {
        synchronized (tagListeners) {
            if (listener != null) {
                tagListeners.add(listener);
            }
        }
    }

    private final BarcodeReader.MenuCommandListener menuListener =
            new BarcodeReader.MenuCommandListener() {
                @Override
                public void onMenuCommandResponseEvent(MenuCommandEvent menuCommandEvent) {
                    // Uppercasing lets the markers match whatever case the reader returns.
                    String data = menuCommandEvent.getMenuCommandRes().toUpperCase();

                    if (data.isEmpty()) {
                        return;
                    }

                    // Markers match anywhere in the response and are tried in this order, so only
                    // the first match is handled. Every marker response returns early and never
                    // reaches the tag listeners.
                    if (data.contains("4100FF")) {
                        if (listener == null) {
                            return;
                        } else if (triggerMode == TriggerMode.RFID) {
                            listener.onInventoryStart();
                        } else {
                            listener.onScanKeyDown();
                        }
                        return;
                    } else if (data.contains("4101FF")) {
                        if (listener == null) {
                            return;
                        } else if (triggerMode == TriggerMode.RFID) {
                            listener.onInventoryStop();
                        } else {
                            listener.onScanKeyUp();
                        }
                        return;
                    } else if (data.contains("40000B00")) {
                        // Mode markers update triggerMode even when no listener is set.
                        triggerMode = TriggerMode.BARCODE;
                        if (listener != null) {
                            listener.onModeSwitch(0);
                        }
                        return;
                    } else if (data.contains("40000B01")) {
                        triggerMode = TriggerMode.RFID;
                        if (listener != null) {
                            listener.onModeSwitch(1);
                        }
                        return;
                    }

                    // some other menu command is received; pass the raw bytes to all tag listeners,
                    // such as the XmodemSender.
                    synchronized (tagListeners) {
                        if (tagListeners.size() > 0) {
                            // Decoded once: every receiver gets the same array.
                            byte[] raw = ByteUtil.hexStr2bytes(data);
                            for (DataReceiver listener: tagListeners) {
                                listener.onDataReceived(raw, raw.length);
                            }
                        }
                    }
                }
            };

    private final BarcodeReader.BarcodeListener barcodeListener =
            new BarcodeReader.BarcodeListener() {

                @Override
                public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent) {
                }

                @Override
                public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
                }
            };

    /**
     * Registered on each claimed reader but ignores events; trigger presses arrive as menu
     * responses instead.
     */
    private final BarcodeReader.TriggerListener triggerListener =
            new BarcodeReader.TriggerListener() {
                @Override
                public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
                }
            };

    /**
     * Replaces any earlier listener; with null, trigger and mode callbacks stop but raw data still
     * reaches the tag listeners.
     */
    public void setInventoryListener(DeviceCallback listener) {
        this.listener = listener;
    }

    public int getChunkSize() {
        // Fixed regardless of reader state; RfidController passes it on as its chunk size.
        return 64;
    }
}
