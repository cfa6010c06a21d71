/*
 * Builds the core either from an Android context plus a BLE address, or from a ReaderChannel
 * wrapped in CommChannel, a Communicator with its own polling thread. Builder picks the channel
 * path whenever a channel is set. Because createCore runs inside the superclass constructor, the
 * CommChannel comes back through setUserData and is moved into comm afterwards. writeFreqsToFlash2
 * encodes the chosen frequencies as a bitmap over the model's full hop table, behind a region
 * byte, and sends it over the channel. startTagOperation declines on the channel path unless the
 * channel reports the Update work mode.
 */
package com.honeywell.rfidservice.rfid;

import android.content.Context;

import app.reader.HoneywellReader;
import app.reader.ReaderException2;
import comm.BaseCommunicator;
import comm.Communicator;
import com.miderix.api.cls.TagReader;
import com.drarilor.inf.ReaderChannel;
import com.drarilor.inf.ReaderFault;
import com.drarilor.inf.WorkMode2;
import com.honeywell.rfidservice.DeviceConfig;
import com.honeywell.rfidservice.utils.ByteUtils;
import com.norrilin.ReaderPaths;
import logging.Logger;
import scanner.UsbReader;
import transport.Transport;

import java.util.List;

public class BleReader extends AbstractRfidReader {
    /**
     * Turns on per-listener logging in the read thread.
     */
    static boolean debug = false;


    @Override
    protected HoneywellReader createCore(Object... args) {
        // Layout of args: [type, context, address] for CONTEXT_MAC and [type, channel] for
        // INF_COMMUNICATION, matching the two private constructors.
        ConnectionType type = (ConnectionType) args[0];
        switch (type) {
            case CONTEXT_MAC:
                return new HoneywellReader.ReaderBuilder()
                        .setBleAddress((String) args[2])
                        .setContext((Context) args[1])
                        .build();
            case INF_COMMUNICATION:
                CommChannel channel = new CommChannel();
                channel.setChannel((ReaderChannel) args[1]);
                // Stashed because comm cannot be assigned until the superclass constructor
                // returns.
                setUserData(channel);
                return new HoneywellReader.ReaderBuilder()
                        .setLinkConfig(channel)
                        .build();
            default:
                // A null here makes the superclass fall back to its no-op core.
                return null;
        }
    }

    @Override
    protected void releaseResources() {
    }

    enum ConnectionType {
        CONTEXT_MAC, INF_COMMUNICATION
    }

    public static class Builder {
        private Context context;
        private String address;
        private ReaderChannel channel;
        public BleReader.Builder setContext(Context context) {
            this.context = context;
            return this;
        }
        public BleReader.Builder setAddress(String address) {
            this.address = address;
            return this;
        }
        public BleReader.Builder setChannel(ReaderChannel channel) { this.channel = channel; return this; }
        /**
         * The channel wins if both are set; with neither set, the address path is taken with a
         * null address.
         */
        public AbstractRfidReader build() {
            if (channel != null) {
                return new BleReader(context, channel);
            } else {
                return new BleReader(context, address);
            }
        }
    }

    private final Communicator comm;
    private BleReader(Context context, String address) {
        super(context, ConnectionType.CONTEXT_MAC, context, address);
        // With comm null on the BLE path, writeFreqsToFlash2 only logs, and startTagOperation
        // skips its mode check.
        comm = null;
    }

    private BleReader(Context context, ReaderChannel channel) {
        super(context, ConnectionType.INF_COMMUNICATION, channel);
        // Retrieves the CommChannel that createCore stored, then clears the slot.
        comm = (Communicator) getUserData();
        setUserData(null);
    }


    private long lastWriteTime = 0;
    @Override
    protected void writeFreqsToFlash2(List<Integer> frequencies) {
        Logger.debug("HonBleReader", "======== writeFreqsToFlash() ========");
        long current = System.currentTimeMillis();
        // Calls within 50 ms of the last accepted one are dropped entirely: after a write at
        // t=1000, a call at t=1030 sends nothing.
        if (current - lastWriteTime < 50) {
            return;
        }
        lastWriteTime = current;
        int[] freqTable = getFreqHopTableFor(core.getModel());
        // Payload size is ceil(n/8) + 1. For 50 entries that is 6, plus 1 for the remainder of 2,
        // plus the region byte: 8 bytes.
        int freqTableBytes = freqTable.length >>> 3;
        if ((freqTable.length & 7) != 0) {
            freqTableBytes++;
        }
        // Leading byte holds the region index
        freqTableBytes++;
        byte[] writeBytes = new byte[freqTableBytes];
        writeBytes[0] = (byte) DeviceConfig.flags;
        // One bit per entry of the full hop table, set when the entry is selected
        for (int i = 0; i < freqTable.length; i++) {
            int freq = freqTable[i];
            boolean found = false;
            for (Integer tmp : frequencies) {
                if (tmp.intValue() == freq) {
                    found = true;
                    break;
                }
            }
            // Entry i goes to byte (i/8)+1 at bit i%8; for example, i=10 lands in byte 2, bit 2.
            int arrayIdx = (i >>> 3) + 1;
            int byteOffset = i & 7;
            if (found) {
                Logger.debug("HonBleReader", "Found freq: "+freq+"    array idx : "+arrayIdx+"    byte offset : "+byteOffset);
                writeBytes[arrayIdx] |= 1 << byteOffset;
            }
        }
        // Bytes are sent only on the channel path, and only to the two listed channel types.
        if (comm != null && comm instanceof CommChannel) {
            ReaderChannel channel = ((CommChannel) comm).getChannel();
            if (channel instanceof TagReader) {
                ((TagReader) channel).sendBytes(writeBytes);
            } else if (channel instanceof UsbReader) {
                ((UsbReader) channel).sendRaw(writeBytes);
            }
        }
        Logger.debug("HonBleReader", writeBytes);
    }


    /**
     * Communicator over a ReaderChannel. open starts a read thread that polls the channel and
     * feeds the inherited listeners; close stops it. Every access to the listeners synchronizes on
     * this instance.
     */
    static class CommChannel extends BaseCommunicator {
        private Thread readThread;
        private volatile boolean running = false;
        private ReaderChannel channel;
        /**
         * Milliseconds the read thread sleeps after an empty read: 50 by default, 10 when fast
         * polling is on.
         */
        private long pollInterval = 50;
        @Override
        public void release() {
            // Closing first lets the read thread stop before the channel reference is cleared.
            close();
            channel = null;
            synchronized (this) {
                listeners.clear();
            }
        }

        private ReaderChannel getChannel() {
            return channel;
        }

        @Override
        public void setFastPolling(boolean isFast) {
            if (isFast) {
                pollInterval = 10;
            } else {
                pollInterval = 50;
            }
        }

        @Override
        public void close() {
            // Runs only while running is set. It clears the flag, sends the stop parameter, then
            // waits up to 2 s for the thread, which may still be alive after that.
            if (running) {
                running = false;
                try {
                    try {
                        channel.setParam("command_stop_revd", 0);
                    } catch (ReaderFault fault) {
                        Logger.error(fault);
                    }
                    readThread.join(2000);
                } catch (InterruptedException e) {
                    Logger.error(e);
                }
            }
        }

        @Override
        public void open() {
            running = true;
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[64];
                    long lastEmptyRecv = 0l;
                    while (running) {
                        try {
                            // A positive value drives buffer sizing, while zero counts as an idle
                            // poll.
                            int version = channel.getVersion();
                            // Resize the buffer to follow the amount of pending data
                            if (version == 0) {
                                // After more than 2 s of continuous zeros, the buffer returns to
                                // 64 bytes.
                                if (0l == lastEmptyRecv) {
                                    lastEmptyRecv = System.currentTimeMillis();
                                } else if (System.currentTimeMillis() - lastEmptyRecv > 2000) {
                                    if (64 != buffer.length) {
                                        buffer = new byte[64];
                                    }
                                }
                            } else if (version > 0) {
                                lastEmptyRecv = 0l;
                                // Halves the buffer when the value is under half its size, but
                                // only while it is above 64; doubles it when the value is over
                                // twice its size. For example, 256 with 20 becomes 128, and 64
                                // with 200 becomes 128, growing once per pass.
                                if (version < (buffer.length >> 1)) {
                                    if (buffer.length > 64) {
                                        buffer = new byte[buffer.length >> 1];
                                    }
                                } else if (version > (buffer.length << 1)) {
                                    buffer = new byte[buffer.length << 1];
                                }
                            }
                            // Bytes received are forwarded; zero or less leads to a sleep.
                            int recvCount = channel.read(buffer, 0, 0);
                            if (recvCount > 0) {
                                Logger.debug("HonBleReader", "Read: "+ ByteUtils.bytes2HexStr_v3(buffer, 0, recvCount, " "));
                                synchronized (CommChannel.this) {
                                    if (debug) {
                                        Logger.debug("HonBleReader", "Listener size: " + listeners.size());
                                    }
                                    for (Transport listener : listeners) {
                                        if (debug) {
                                            Logger.debug("HonBleReader", "Listener " + listener + " handling recv data");
                                        }
                                        // Every listener gets the same buffer, which the next pass
                                        // reuses.
                                        listener.writeAt(buffer, recvCount);
                                    }
                                }
                            } else {
                                try {
                                    Thread.sleep(pollInterval);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (ReaderFault fault) {
                            // After a ReaderFault the loop retries at once, with no sleep.
                            fault.printStackTrace();
                        }
                    }
                }
            });
            readThread.start();
        }

        @Override
        public void send(byte[] data) throws ReaderException2 {
            try {
                int result = channel.write(data, 0, data.length);
                Logger.debug("HonBleReader", "Write: "+ByteUtils.bytes2HexStr_v3(data, " "));
                // A return of 0 counts as success and echoes the data to listeners; anything else
                // reports it with "Write failure".
                if (result == 0) {
                    synchronized (this) {
                        for (Transport listener : listeners) {
                            listener.write(data);
                        }
                    }
                } else {
                    synchronized (this) {
                        for (Transport listener : listeners) {
                            listener.writeText(data, "Write failure");
                        }
                    }
                }
            } catch (ReaderFault fault) {
                Logger.error(fault);
                throw new ReaderException2(fault.getMessage());
            }
        }

        @Override
        public int getStatus() {
            // Returns -1 when no channel is set.
            return channel == null ? -1 : channel.getPollInterval();
        }

        public void setChannel(ReaderChannel channel) {
            this.channel = channel;
        }
    }

    @Override
    public boolean startTagOperation(String target, ReaderCallback callback, boolean opCode) {
        // On the channel path the commMode parameter must equal Update's value; otherwise the
        // method returns false without starting. The BLE path always defers to the superclass.
        if (comm != null && comm instanceof CommChannel
                && ((Integer) ((CommChannel) comm).getChannel().getParam(ReaderPaths.commMode)).intValue() != WorkMode2.Update.value()) {
            return false;
        }
        return super.startTagOperation(target, callback, opCode);
    }
}
