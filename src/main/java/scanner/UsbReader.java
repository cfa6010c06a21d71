/*
 * Adapts an RfidController connection to the ReaderChannel interface. Bytes arriving through the
 * DataReceiver callback are appended to receiveBuffer; read drains raw bytes from it, while the
 * query methods send a CommandFrames request and parse the reply with readFrame. readState,
 * guarded by the receiveBuffer lock, keeps the two apart: execute raises it to 2 for the length of
 * a query, which makes readBytes return 0 instead of consuming reply bytes. hasData must succeed
 * before the callback is attached and any bytes arrive.
 */
package scanner;

import android.content.Context;

import app.rfid.command.RfidCommands;

import com.drarilor.inf.ReaderChannel;
import com.drarilor.inf.ReaderFault;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.honeywell.rfidservice.TriggerMode;
import com.peltanex.UsbFirmwareUpdateListener;
import com.peltanex.UsbPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbReader implements ReaderChannel {
    /**
     * All device I/O goes through this controller, created once in the constructor.
     */
    private RfidController connection;
    private Context context;

    /**
     * Set by the first successful hasData, cleared by close or resetConnection; while true,
     * hasData skips connecting.
     */
    private boolean connected = false;
    /**
     * Whether the last readFirmwareStatus reply summed to 1; reset to false at the start of each
     * call.
     */
    private boolean open;
    /**
     * True only after readFirmwareStatus got a reply; setTriggerMode and setOption send their
     * device commands only then.
     */
    private boolean cleared;
    private Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * Bound, in milliseconds, on how long readFrame and readBytes wait for data.
     */
    private int timeoutMs = 1000;

    /**
     * Also the lock for readState and savedStates, so the callback, the readers and execute all
     * serialize on it.
     */
    private final List<Byte> receiveBuffer = new ArrayList<Byte>();
    /**
     * 1 while idle; execute raises it to 2 while a query waits for its reply, which makes
     * readBytes stand aside.
     */
    private int readState = 1;
    /**
     * Seeded with the initial state; execute appends one entry and removes the first, so one entry
     * remains between queries.
     */
    private final List<Integer> savedStates = new ArrayList<Integer>();
    private final DataReceiver receiveCallback = new DataReceiver() {
        @Override
        public void onDataReceived(byte[] packet, int len) {
            // Boxes and appends the first len bytes; the callback thread waits while another
            // holder of this lock, such as flush, keeps it.
            synchronized (receiveBuffer) {
                for (int j = 0; j < len; j++) {
                    receiveBuffer.add(packet[j]);
                }
            }
        }
    };

    public UsbReader(Context context) {
        // The field keeps the application context, while the controller gets the context as
        // passed.
        this.context = context.getApplicationContext();
        connection = new RfidController(context);
        savedStates.add(readState);
    }

    // Waits for a frame FF FF 40 ... FF FF and returns its payload when the status byte is 0.
    private Byte[] readFrame() {
        // effectiveStart persists across polling passes, so skipped bytes are not rescanned; they
        // also stay in the buffer, since only the frame itself is removed.
        int effectiveStart = 0;
        int payloadStart = 0;
        int payloadEnd = 0;
        Byte[] frame = new Byte[0];
        for (long start = System.currentTimeMillis();
             System.currentTimeMillis() - start < timeoutMs; ) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (receiveBuffer) {
                // A state above 2 aborts the wait with an empty result.
                if (readState > 2) {
                    break;
                }
                // Smallest frame examined: FF FF 40, status, one payload byte, FF FF, which is
                // seven bytes.
                // Skip every byte that cannot start a frame header before the next sleep.
                while (receiveBuffer.size() - effectiveStart >= 7
                        && (receiveBuffer.get(effectiveStart) != -1
                        || receiveBuffer.get(effectiveStart + 1) != -1
                        || receiveBuffer.get(effectiveStart + 2) != 64)) {
                    ++effectiveStart;
                }
                // Fewer than seven bytes past the candidate start: sleep and poll again.
                if (receiveBuffer.size() - effectiveStart < 7) {
                    continue;
                }
                if (receiveBuffer.get(effectiveStart) != -1) {
                    ++effectiveStart;
                } else if (receiveBuffer.get(effectiveStart + 1) != -1) {
                    effectiveStart += 2;
                } else if (receiveBuffer.get(effectiveStart + 2) != 64) {
                    ++effectiveStart;
                } else {
                    // The byte at effectiveStart + 3 is the status; the payload follows it and
                    // ends at the first FF FF pair. Example: FF FF 40 00 05 FF FF gives payloadEnd
                    // 5, size 5 - 0 - 4 = 1 and payload [5].
                    payloadStart = effectiveStart + 4;
                    payloadEnd = payloadStart;
                    // If no terminator has arrived yet, the scan ends and the next pass repeats it
                    // from payloadStart.
                    while (payloadEnd < receiveBuffer.size() - 1) {
                        if (receiveBuffer.get(payloadEnd) == -1 &&
                                receiveBuffer.get(payloadEnd+1) == -1) {
                            // A nonzero status still consumes the frame but returns the empty
                            // array.
                            if (receiveBuffer.get(effectiveStart+3) == 0) {
                                int payloadSize = payloadEnd-effectiveStart-4;
                                frame = new Byte[payloadSize];
                                for (int i = 0; i < payloadSize; ++i) {
                                    frame[i] = receiveBuffer.get(payloadStart + i);
                                }
                            }
                            // Removes header through terminator, so the next call starts with
                            // whatever followed.
                            receiveBuffer.subList(effectiveStart,
                                    payloadEnd + 2).clear();
                            return frame;
                        }
                        ++payloadEnd;
                    }
                }
            }
        }
        // Timeout or abort returns an empty array, which callers treat as no reply.
        return frame;
    }

    @Override
    public boolean isConnected() {
        return connection.closeScanner();
    }

    @Override
    public boolean hasData() throws ReaderFault {
        if (connected) {
            return true;
        }

        // Connects lazily; the callback is attached only after a successful connect, so nothing
        // enters receiveBuffer before then.
        connected = connection.connect();
        if (connected) {
            connection.setTagListener(receiveCallback);
        }
        return connected;
    }

    @Override
    public void flush() {
        synchronized (receiveBuffer) {
            // Clears repeatedly for 500 ms while holding the lock; the callback waits meanwhile,
            // so bytes it delivers in that time are appended after flush returns.
            for (long start = System.currentTimeMillis();
                 System.currentTimeMillis() - start < 500; ) {
                receiveBuffer.clear();
            }
        }
    }

    @Override
    public String getPortName() {
        return connection.getPortAddress();
    }

    @Override
    public int getPollInterval() {
        return connection.getChunkSize();
    }

    @Override
    public void setTimeout(int i) throws ReaderFault {

    }

    @Override
    public boolean setParam(String name, Object value) throws ReaderFault {
        properties.put(name, value);
        return true;
    }

    @Override
    public Object getParam(String name) {
        // Unknown names and names stored with null both yield null.
        if (properties.containsKey(name)) {
            return properties.get(name);
        }
        return null;
    }

    @Override
    public Object getHandle() {
        return null;
    }

    @Override
    public void setFlags(int i) throws ReaderFault {

    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public void setMode(int i) throws ReaderFault {

    }

    @Override
    public void close() {
        // Disconnects only after a successful hasData; resetConnection disconnects regardless.
        if (connected) {
            connection.disconnect();
            connected = false;
        }
    }

    @Override
    public boolean isSupported() {
        return connection.openScanner();
    }

    public void resetConnection() {
        connected = false;
        connection.disconnect();
    }

    public boolean startFotaUpdate(){
        byte[] command = CommandFrames.getFotaUpdateCommand();
            try {
                // True only when sending throws nothing; no reply is awaited.
                connection.sendHexCommand(command);
                return true;
            } catch (UnsupportedPropertyException e) {
                e.printStackTrace();
            } catch (IOException e) {
                //unsuccessful
            }
        return false;
    }

    public UsbPort getUsbPort() {return connection.findUsbPort();}


    public int readCount() {
        final byte[] command = CommandFrames.getCommand8();
        // execute runs the request at state 2, and RetryingSupplier sends and reads up to three
        // times while the frame comes back empty; if another query already holds state 2, the
        // empty array returns at once.
        Byte[] frame = execute(2, new RetryingSupplier<Byte[]>(new Action<Byte[]>() {
            @Override
            public Byte[] run() {
                try{
                    connection.sendHexCommand(command);
                } catch (UnsupportedPropertyException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                }
                return readFrame();
            }
        }, new Byte[0]), new Byte[0]);
        // Adds payload bytes as signed values: [0, 5] gives 5, and a byte 0xC8 counts as -56; no
        // reply gives 0.
        int result = 0;
        for (Byte b : frame) {
            result += b;
        }
        return result;
    }

    public String readStatusSum() {
        final byte[] command = CommandFrames.getCommand4();
        Byte[] frame = execute(2, new RetryingSupplier<Byte[]>(new Action<Byte[]>() {
            @Override
            public Byte[] run() {
                try{
                    connection.sendHexCommand(command);
                } catch (UnsupportedPropertyException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                }
                return readFrame();
            }
        }, new Byte[0]), new Byte[0]);
        // Same signed sum as readCount, returned as text; no reply gives "0".
        int result = 0;
        for (Byte b : frame) {
            result += b;
        }
        return String.valueOf(result);
    }

    public String readField7() {
        final byte[] command = CommandFrames.getCommand7();
        // Retries while bytesToString yields the empty string; after three such results, or while
        // another query is running, returns "".
        return execute(2, new RetryingSupplier<String>(new Action<String>() {
            @Override
            public String run() {
                try{
                    connection.sendHexCommand(command);
                } catch (UnsupportedPropertyException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                }
                return RfidCommands.bytesToString(readFrame());
            }
        }, ""), "");
    }

    public String readField17() {
        final byte[] command = CommandFrames.getCommand17();
        // Same retry and fallback as readField7, with the code 17 request.
        return execute(2, new RetryingSupplier<String>(new Action<String>() {
            @Override
            public String run() {
                try{
                    connection.sendHexCommand(command);
                } catch (UnsupportedPropertyException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                }
                return RfidCommands.bytesToString(readFrame());
            }
        }, ""), "");
    }

    public String readField24() {
        final byte[] command = CommandFrames.getCommand24();
        // Same retry and fallback as readField7, with the code 24 request.
        return execute(2, new RetryingSupplier<String>(new Action<String>() {
            @Override
            public String run() {
                try{
                    connection.sendHexCommand(command);
                } catch (UnsupportedPropertyException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                }
                return RfidCommands.bytesToString(readFrame());
            }
        }, ""), "");
    }

    public TriggerMode readTriggerMode() {
        final byte[] command = CommandFrames.getCommand10();
        Byte[] frame = execute(2,
                new RetryingSupplier<Byte[]>(new Action<Byte[]>() {
            @Override
            public Byte[] run() {
                try{
                    connection.sendHexCommand(command);
                } catch (UnsupportedPropertyException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                }
                return readFrame();
            }
        }, new Byte[0]), new Byte[0]);
        // No reply defaults to RFID without updating the controller.
        if (frame.length == 0) {
            return TriggerMode.RFID;
        } else {
            int result = 0;
            for (Byte b : frame) {
                result += b;
            }
            // A sum of exactly 1 means RFID and anything else BARCODE, e.g. [0, 1] is RFID and [2]
            // BARCODE; the controller is set to match.
            connection.applyTriggerMode(result == 1 ? TriggerMode.RFID
                    : TriggerMode.BARCODE);
            return result == 1 ? TriggerMode.RFID
                    : TriggerMode.BARCODE;
        }
    }

    public boolean readFirmwareStatus() throws ReaderStateException {
        // Reset first, so a failed query leaves both false and blocks the device commands of
        // setTriggerMode and setOption.
        cleared = false;
        open = false;
        final byte[] command = CommandFrames.getCommand11();
        Byte[] frame = execute(2,
                new RetryingSupplier<Byte[]>(new Action<Byte[]>() {
            @Override
            public Byte[] run() {
                try{
                    connection.sendHexCommand(command);
                } catch (UnsupportedPropertyException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                }
                return readFrame();
            }
        }, new Byte[0]), new Byte[0]);
        if (frame.length == 0) {
            // Thrown both when three tries brought no reply and when another query was running.
            throw new ReaderStateException();
        } else {
            int sum = 0;
            for (Byte b : frame) {
                sum += b;
            }
            cleared = true;
            // open is true only for a payload summing to 1.
            open = sum == 1;
            return open;
        }
    }

    public boolean isReading() {
        return connection.isConnected();
    }

    // Runs the action at the given state unless the current state is already as high; restores the state afterwards.
    private <T> T execute(int newState, Action<T> action, T def) {
        int oldState;
        synchronized (receiveBuffer) {
            // A request whose state is not above the current one is refused with def, so two
            // state-2 queries never wait for frames at once.
            if (readState >= newState) {
                return def;
            } else {
                oldState = readState;
                savedStates.add(oldState);
                readState = newState;
            }
        }

        // Runs outside the lock so the callback can keep appending and readFrame can take the lock
        // on each pass.
        T result = action.run();

        synchronized (receiveBuffer) {
            // With the seeded entry, [1] grows to [1, 1] on entry and returns to [1] here, which
            // yields state 1 to restore.
            oldState = savedStates.remove(0);
            // Restores only if nothing changed the state while the action ran.
            if (readState == newState) {
                readState = oldState;
            }
            return result;
        }
    }

    private int readBytes(byte[] buffer, int offset, int length) {
        // A negative length or an offset past the array's end reads nothing.
        if (length < 0 || offset >= buffer.length) {
            return 0;
        }

        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < timeoutMs) {
            long s;
            synchronized (receiveBuffer) {
                // Stops waiting once length bytes are buffered or a query owns the reply bytes;
                // with length 0 the wait ends at once.
                if (receiveBuffer.size() >= length
                        || readState > 1) {
                    break;
                } else {
                    // Polls every 2 ms once more than half the request is buffered, otherwise
                    // every 5 ms: for length 100, 60 buffered bytes give 2 ms.
                    s = receiveBuffer.size() > (length >> 1)
                            ? 2L : 5L;
                }
            }
            try {
                Thread.sleep(s);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        synchronized (receiveBuffer) {
            // Returns 0 when nothing arrived or a query has started, leaving the bytes for
            // readFrame.
            if (receiveBuffer.size() == 0
                    || readState > 1) {
                return 0;
            }

            // Takes length bytes, or everything buffered when length is 0 or fewer have arrived,
            // then caps to the room after offset: 5 available with offset 8 in a 10-byte array
            // gives 2.
            int size = length == 0
                    || receiveBuffer.size() < length
                    ? receiveBuffer.size() : length;
            if (size > buffer.length - offset) {
                size = buffer.length - offset;
            }
            // When more than size bytes are buffered, toArray returns a larger array; only its
            // first size entries are copied.
            Byte[] dataBuf = receiveBuffer.toArray(new Byte[size]);
            for (int i = 0; i < size; ++i) {
                buffer[offset + i] = dataBuf[i].byteValue();
            }
            // Consumed bytes leave the buffer; the rest wait for the next read.
            receiveBuffer.subList(0, size).clear();
            return size;
        }
    }

    public void sendRaw(byte[] data){
        // Failures are printed or dropped; the caller gets no result.
        try {
            connection.sendHexCommand(data);

        } catch (UnsupportedPropertyException e) {
            e.printStackTrace();
        } catch (IOException e) {

        }

    }

    @Override
    public int read(byte[] bytes, int offset, int size) throws ReaderFault {
        return readBytes(bytes, offset, size);
    }

    public void sendConfig(boolean mode, int channel, int power){
        // mode becomes 1 or 0; channel and power keep only their low byte, so power 300 is sent as
        // 44.
        byte[] command = CommandFrames.buildThreeByteCommand(mode?(byte)1:(byte)0, (byte)channel, (byte)power);
        try {
            connection.sendHexCommand(command);
        } catch (UnsupportedPropertyException e) {
            e.printStackTrace();
        } catch (IOException e) {

        }

    }

    public void setTriggerMode(TriggerMode triggerMode) {
        // The device command goes out only after readFirmwareStatus got a reply; the controller's
        // own mode is set either way.
        if (cleared) {
            byte[] command = CommandFrames.buildValueCommand(triggerMode == TriggerMode.RFID ? 1 : 0);
            try {
                connection.sendHexCommand(command);
            } catch (UnsupportedPropertyException e) {
                e.printStackTrace();
            } catch (IOException e) {
            }
        }

        connection.setTriggerMode(triggerMode);
    }

    public void setOption(boolean isOn) throws ReaderStateException {
        // Needs a prior readFirmwareStatus reply; throws when that is missing or when sending
        // fails with IOException.
        if(cleared){
            byte[] command = CommandFrames.buildFlagCommand(isOn);
            try {
                connection.sendHexCommand(command);
            } catch (UnsupportedPropertyException e) {
                e.printStackTrace();
            } catch (IOException e) {
                throw new ReaderStateException();
            }
        }else {
            throw new ReaderStateException();
        }
    }

    public void updateFirmware(String path, UsbFirmwareUpdateListener listener){
       connection.startFirmwareUpdate(path, listener);
    }

    public void sendBytes(byte[] bytes) {
        try {
            connection.sendHexCommand(bytes);
        } catch (UnsupportedPropertyException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }
    }

    @Override
    public int getAvailable() {
        return 0;
    }

    @Override
    public int write(byte[] bytes, int offset, int size) throws ReaderFault {
        // Sends only the slice from offset of length size; arraycopy throws when those bounds fall
        // outside the array.
        byte[] rfidCommand = new byte[size];
        System.arraycopy(bytes, offset, rfidCommand, 0, size);
        try {
            connection.sendHexCommand(rfidCommand);
        } catch (UnsupportedPropertyException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // -1 on IOException and 0 otherwise, not the number of bytes sent.
            return -1;
        }
        return 0;
    }

    private interface Action<T> {
        T run();
    }

    // Retries the action up to three times while it returns the default value.
    private class RetryingSupplier<T> implements Action<T> {
        private final Action<T> action;
        private final T def;
        /**
         * Counts failed attempts for this instance and is never reset, so each instance allows
         * three attempts in all; every query builds a new one.
         */
        private int invoked = 0;

        RetryingSupplier(Action<T> action, T def) {
            this.action = action;
            this.def = def;
        }

        @Override
        public T run() {
            while(invoked < 3) {
                T result = action.run();
                // A null def accepts any non-null result; an array def is compared by content, so
                // an empty Byte[] reply counts as a failure; otherwise equals decides.
                if (def == null ? result != null
                        : (def instanceof Object[]
                        ? !Arrays.equals((Object[]) def,
                        (Object[]) result)
                        : !def.equals(result))) {
                    return result;
                }
                invoked++;
            }
            // After three results equal to def, def itself is returned.
            return def;
        }
    }
}
