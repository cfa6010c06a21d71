/*
 * Drives a serial port through one HandlerThread. The public methods only post numbered messages
 * to SerialHandler, and every open, close, read and write runs in order on that thread. Reads are
 * polled: each poll hands the available bytes to the listeners and schedules the next poll, at
 * once after data and after pollDelay otherwise. send wraps the bytes in a WriteRequest that stays
 * in pendingMessages until the worker handles it, so release can fail any that are left over. The
 * descriptor and streams are fields of the communicator, which the handler reads and replaces
 * through a weak reference.
 */
package serialcomm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.honeywell.rfidservice.readers.ports.RfidUartPort;
import com.honeywell.rfidservice.utils.ByteUtils;

import app.reader.ReaderException2;
import comm.BaseCommunicator;
import logging.Logger;
import transport.Transport;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SerialCommunicator extends BaseCommunicator {
    private static final String TAG = "SerialCommunicator";

    private final String path;
    private final int baudRate;

    /**
     * Opens and closes the raw descriptor; openPort builds the streams on top of it.
     */
    private RfidUartPort uartPort = new RfidUartPort();

    private HandlerThread workerThread = null;

    private SerialHandler handler = null;

    private static class SerialHandler extends Handler{
        /**
         * Posting takes the read lock so that many threads can post at once, while shutdown takes
         * the write lock. Once dead is set under it, no post can enqueue a message after the queue
         * has been cleared.
         */
        private final ReadWriteLock lock = new ReentrantReadWriteLock();
        private final Lock readLock = lock.readLock();
        private final Lock writeLock = lock.writeLock();
        private boolean dead = false;
        /**
         * Milliseconds between polls that found no data: 50 by default and after an open or
         * command 42, and 10 after command 41.
         */
        private long pollDelay = 50;
        /**
         * Reused for every read, so the array handed to listeners is overwritten by the next poll.
         */
        private final byte[] readBuffer = new byte[1024];
        /**
         * Weak so that the handler does not keep the communicator alive; the methods that use it
         * return early once it is gone.
         */
        private final WeakReference<SerialCommunicator> owner;
        SerialHandler(Looper looper, SerialCommunicator owner) {
            super(looper);
            this.owner = new WeakReference<>(owner);
        }
        /**
         * Each close has its own try and finally so that one failure does not skip the rest, and
         * each field is nulled even when its close throws.
         */
        private void closePorts(){

            SerialCommunicator owner = this.owner.get();
            if (owner != null) {
                try {
                    if (null != owner.outputStream) {
                        owner.outputStream.close();
                    }
                }catch (IOException e){
                    Logger.logException(e);
                }finally {
                    owner.outputStream = null;
                }

                try {
                    if (null != owner.inputStream) {
                        owner.inputStream.close();
                    }
                }catch (IOException e){
                    Logger.logException(e);
                }finally {
                    owner.inputStream = null;
                }
                if (null != owner.fileDescriptor) {
                    owner.uartPort.close(owner.fileDescriptor);
                    owner.fileDescriptor = null;
                }
            }
        }
        private void readData(){
            SerialCommunicator owner = this.owner.get();
            // Returning here posts no further poll, so polling stops until restartPolling runs.
            if (owner == null || owner.inputStream == null){
                return;
            }
            try {
                // Example: read takes up to 1024 bytes, and if it returns 12, every listener gets
                // the buffer with count 12 and the next poll is posted at once to drain more. With
                // nothing waiting, the next poll comes after pollDelay. An IOException is logged
                // and posts no poll, which also ends the loop.
                if (owner.inputStream.available() > 0){
                    int count = owner.inputStream.read(readBuffer);
                    Logger.logBytes(TAG,"Read ", readBuffer, 0, count,null);
                    for (Transport listener: owner.getListeners()){
                        listener.writeAt(readBuffer, count);
                    }
                    postCommand(40);
                }else{
                    postCommandDelayed(40, pollDelay);
                }
            }catch (IOException e){
                Logger.logException(e);
            }

        }

        /**
         * Returns false without posting once shutdown has marked the handler dead.
         */
        boolean postCommand(int command){
            boolean success = true;
            readLock.lock();
            if (!dead){
                success = this.sendEmptyMessage(command);
            }else{
                Logger.warn("SerialCommunicator", "sending message to a Handler on a dead thread");
                success = false;
            }
            readLock.unlock();
            return success;
        }

        void shutdown(){
            writeLock.lock();
            dead = true;
            writeLock.unlock();
            // dead already blocks new posts, so clearing the queue after the lock is released
            // leaves it empty for good.
            this.removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message message){
            super.handleMessage(message);
            // Command 1 opens the port and falls through into 42, which restarts polling at 50 ms.
            // 41 restarts it at 10 ms, 2 closes the port, 40 polls once, and 20 carries a
            // WriteRequest in obj.
            switch (message.what){
                case 1:
                    openPort();
                case 42:
                    restartPolling(50L);
                    break;
                case 2:
                    closePorts();
                    break;
                case 40:
                    readData();
                    break;
                case 20:
                    writeRequest((WriteRequest) message.obj);
                    break;
                case 41:
                    restartPolling(10);
                    break;
                default:
                    break;
            }
        }

        /**
         * Does the same dead check as postCommand but for a prepared message; a false result makes
         * send throw.
         */
        boolean postMessage(Message message){
            boolean success = false;
            readLock.lock();
            if (!dead) {
                success = this.sendMessage(message);
            }else{
                Logger.warn("SerialCommunicator", "sending message to a Handler on a dead thread");
            }
            readLock.unlock();
            return success;
        }

        boolean postCommandDelayed(int command, long delay){
            boolean success = true;
            readLock.lock();
            if (!dead) {
                success = this.sendEmptyMessageDelayed(command, delay);
            }else{
                Logger.warn("SerialCommunicator", "sending message to a Handler on a dead thread");
                success = false;
            }
            readLock.unlock();
            return success;
        }

        private void openPort(){
            SerialCommunicator owner = this.owner.get();
            if (owner == null){
                return;
            }
            boolean needOpenPort = false;
            // An already open descriptor is reused, so repeated opens do not reopen the device.
            if (owner.fileDescriptor == null) {
                owner.fileDescriptor = owner.uartPort.open(owner.path, owner.baudRate, 0);
                needOpenPort = true;
            }
            if (owner.fileDescriptor == null){
                for (Transport listener: owner.getListeners()){
                    listener.open();
                }
            }else {
                // A freshly opened descriptor makes any existing streams stale, so close them first.
                if (needOpenPort) {
                    try {
                        if (null != owner.outputStream) {
                            owner.outputStream.close();
                        }
                    }catch (IOException e){
                        Logger.logException(e);
                    }finally {
                        owner.outputStream = null;
                    }
                    try {
                        if (null != owner.inputStream) {
                            owner.inputStream.close();
                        }
                    }catch (IOException e){
                        Logger.logException(e);
                    }finally {
                        owner.inputStream = null;
                    }
                }
                // Streams are created only when missing, so a reused descriptor keeps its existing
                // streams.
                if (owner.outputStream == null) {
                    owner.outputStream = new FileOutputStream(owner.fileDescriptor);
                }

                if (owner.inputStream == null) {
                    owner.inputStream = new FileInputStream(owner.fileDescriptor);
                }

                for (Transport listener: owner.getListeners()){
                    listener.close();
                }
            }
        }
        private void writeRequest(WriteRequest request){
            SerialCommunicator owner = this.owner.get();
            if (owner == null){
                return;
            }
            if (request == null){
                return;
            }
            // Removed first, so a later failPendingMessages cannot report this request a second
            // time.
            owner.pendingMessages.remove(request);

            if (owner.outputStream != null && request.data != null) {
                try {
                    // An empty array is not written but still counts as sent, and listeners are
                    // still told of it.
                    if (request.data.length > 0) {
                        owner.outputStream.write(request.data);
                        Logger.debug("SerialCommunicator", "Write " +
                                ByteUtils.bytes2HexStr_v3(request.data, " "));
                    }
                    if (request.notifyListeners) {
                        for (Transport listener : owner.getListeners()) {
                            listener.write(request.data);
                        }
                    }
                    request.status = SendStatus.SENT_SUCCESS;
                } catch (IOException e) {
                    Logger.logException(TAG, e);
                    if (request.notifyListeners) {
                        for (Transport listener : owner.getListeners()) {
                            listener.writeText(request.data, e.getMessage());
                        }
                    }
                    request.status = SendStatus.SENT_FAILURE;
                }
            }else{
                if (request.notifyListeners) {
                    for (Transport listener : owner.getListeners()) {
                        listener.writeText(request.data, "Output Stream is closed or the sending data is null");
                    }
                }
                request.status = SendStatus.SENT_FAILURE;
            }
        }

        /**
         * Dropping queued polls before polling now keeps a single poll chain running, whatever the
         * previous delay was.
         */
        private void restartPolling(long delay){
            pollDelay = delay;
            removeMessages(40);
            readData();
        }


    }
    private enum SendStatus{
        NOT_SEND,
        SENT_SUCCESS,
        SENT_FAILURE,
        ;
    }
    private static class WriteRequest{
        public byte[] data;
        /**
         * Written on the worker thread, and volatile so that other threads see the final state.
         */
        public volatile SendStatus status = SendStatus.NOT_SEND;
        public final boolean notifyListeners;

        WriteRequest(byte[] data, boolean notify){
            this.data = data;
            this.notifyListeners = notify;
        }
        WriteRequest(byte[] data){
            this(data, true);
        }
    }


    private final List<Object> pendingList = new ArrayList<>();
    /**
     * Synchronized wrapper because send adds from caller threads while the worker removes.
     */
    final List<Object> pendingMessages = Collections.synchronizedList(pendingList);

    /**
     * The worker thread starts here, but the port stays closed until open posts command 1.
     */
    protected SerialCommunicator(String path, final int baudRate){
        this.path = path;
        this.baudRate = baudRate;
        startWorker();
    }

    /**
     * Marks each request still waiting as failed, telling listeners only about those that asked
     * for notification.
     */
    private void failPendingMessages(){
        for (Object obj : pendingMessages){
            if (obj instanceof WriteRequest){
                WriteRequest wrq = (WriteRequest) obj;
                if (wrq.notifyListeners) {
                    for (Transport listener : listeners) {
                        listener.writeText(wrq.data, "Sending thread is about to quit");
                    }
                }
                wrq.status = SendStatus.SENT_FAILURE;
            }
        }
    }
    private void startWorker(){
        workerThread = new HandlerThread("DefaultCommThread");
        workerThread.start();

        handler = new SerialHandler(workerThread.getLooper(), this);
    }

    /**
     * The handler is marked dead before the looper quits, so no post lands on a stopping queue.
     * join then waits for the message in progress to finish before the pending requests are
     * failed.
     */
    private void stopWorker() {
        if (workerThread != null) {
            workerThread.interrupt();

            if (handler != null) {
                handler.shutdown();
                handler = null;
            }
            workerThread.quit();

            try {
                workerThread.join();
            } catch (InterruptedException e) {
                Logger.logException(e);
            }
            workerThread = null;
        }

        failPendingMessages();
        pendingMessages.clear();
    }

    @Override
    public void release(){
        // The worker stops first so that no handler message can use the streams while they are
        // closed here on the caller's thread. Afterwards handler is null, so send and
        // setFastPolling throw, and open only calls the listeners' open.
        stopWorker();

        try {
            if (null != outputStream) {
                outputStream.close();
            }
        }catch (IOException e){
            Logger.logException(e);
        }finally {
            outputStream = null;
        }

        try {
            if (null != inputStream) {
                inputStream.close();
            }
        }catch (IOException e){
            Logger.logException(e);
        }finally {
            inputStream = null;
        }
        if (null != fileDescriptor) {
            uartPort.close(fileDescriptor);
            fileDescriptor = null;
        }

        // The listener list is emptied last, after the failure notices have gone out.
        failPendingMessages();
        listeners.clear();
    }

    @Override
    public void setFastPolling(boolean fast) throws ReaderException2{
        if (handler != null) {
            if (fast) {
                // 设置快速轮询
                handler.postCommand(41);
            } else {
                handler.postCommand(42);
            }
        }else{
            throw new ReaderException2("Main handler is lost! already released?");
        }
    }

    @Override
    public void close(){
        // Only queued; the port closes after any writes already posted.
        if (handler != null) {
            handler.postCommand(2);
        }else{
            Logger.warn(TAG, "Main handler is lost! already released?");
        }
    }
    @Override
    public void open(){
        // With no handler, no port is opened and the listeners are called directly.
        if (handler != null) {
            handler.postCommand(1);
        }else{
            for (Transport listener: listeners){
                listener.open();
            }
        }
    }


    @Override
    public void send(byte[] data) throws ReaderException2 {
        if (handler != null) {
            WriteRequest wr = new WriteRequest(data);
            Message msg = Message.obtain();
            msg.what = 20;
            msg.obj = wr;
            // Added before posting so that a worker shutdown in between still fails it; the method
            // returns before the bytes are written.
            pendingMessages.add(wr);
            if (!handler.postMessage(msg)) {
                throw new ReaderException2("Failed to async send message");
            }
        }else{
            throw new ReaderException2("Main handler is lost! already released?");
        }
    }

    protected FileDescriptor fileDescriptor = null;
    protected FileInputStream inputStream = null;
    protected FileOutputStream outputStream = null;

    public static class SerialBuilder{
        /**
         * Defaults used when the setters are not called; isUsablePath does not check the default
         * path.
         */
        private String path = "/dev/ttyMSM1";

        private int baudRate = 115200;

        public SerialBuilder setBaudRate(int baudRate){
            this.baudRate = baudRate;
            return this;
        }

        /**
         * Rejects null and any path the process cannot both read and write, before storing it.
         */
        public SerialBuilder setPath(String path) throws ReaderException2 {
            if (!isUsablePath(path)) {
                throw new ReaderException2("Uart path " + path + "'s permissions denied");
            }
            this.path = path;
            return this;
        }

        public SerialCommunicator build(){
            return new SerialCommunicator(path, baudRate);
        }


        public static boolean isUsablePath(String path){
            if (path == null){
                return false;
            }

            final File file = new File(path);
            return file.canRead() && file.canWrite();

        }

    }

}
