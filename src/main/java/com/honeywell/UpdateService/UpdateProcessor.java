/*
 * Drives one firmware update through an UpdateRequest adapter as a chain of messages on three
 * loopers. StateHandler takes communicator opened and closed events posted from outside,
 * CommunicatorHandler opens, runs and closes the update, and a plain handler delivers results.
 * Callers call beginBusy before setAdapter and startUpdate. The busy flag, guarded by lock, gates
 * each step, and both handlers drop messages once it is clear. A run is over once busy is cleared,
 * either by finishWithError, which also posts a result, or by resetBusy alone.
 */
package com.honeywell.UpdateService;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import logging.Logger;

class UpdateProcessor {

    private final Object lock = new Object();

    private UpdateRequest adapter = null;
    private ResultCallback listener = null;
    /**
     * While false, setAdapter refuses, startUpdate reports INVALID_STATE and both handlers ignore
     * every message.
     */
    private boolean busy = false;
    private UpdateState state = UpdateState.IDLE;
    private Uri updateUri = null;

    /**
     * True between the state looper's opened and closed events; the communicator's close step uses
     * it to choose between finishing at once and waiting for the closed event.
     */
    private boolean communicatorOpened = false;
    /**
     * Set only after all three adapter phases succeed; a close then ends in the success report
     * 0x04.
     */
    private boolean updateDone = false;
    /**
     * Stays true only if the adapter's isComplete returns true during close; a closed event with
     * it false ends the run as a lost connection.
     */
    private boolean connected = false;

    private final Handler stateHandler;
    private final Handler callbackHandler;
    private final Handler communicatorHandler;

    UpdateProcessor(Looper processorLooper, Looper callbackLooper, Looper communicatorLooper) {
        stateHandler = new StateHandler(processorLooper, this);
        callbackHandler = new Handler(callbackLooper);
        communicatorHandler = new CommunicatorHandler(communicatorLooper, this);
    }

    private void finishWithError(int code, ResultCallback.ResultCode resultCode,
                                 String message) {

        notifyListener(code, resultCode, message);
        resetBusy();

    }

    /**
     * Stops at the first phase whose result isn't SUCCESS. For example, if applyFirmware fails,
     * getPostResult is never called, the listener gets code 1 with that result, and 0x02 asks the
     * communicator looper to close, which clears busy.
     */
    private void runUpdate() {

        ResultCallback.ResultCode result = ResultCallback.ResultCode.SUCCESS;

        result = adapter.getPreResult();
        if (ResultCallback.ResultCode.SUCCESS != result) {

            communicatorHandler.sendEmptyMessage(0x02);
            notifyListener(1, result, "Failed to prepare for update");

            return;
        }

        result = adapter.applyFirmware(updateUri);
        if (ResultCallback.ResultCode.SUCCESS != result) {

            communicatorHandler.sendEmptyMessage(0x02);
            notifyListener(1, result, "Failed to process update");

            return;
        }

        result = adapter.getPostResult();
        if (ResultCallback.ResultCode.SUCCESS != result) {
            communicatorHandler.sendEmptyMessage(0x02);
            notifyListener(1, result, "Failed to wind up an update");

            return;
        }

        updateDone = true;
        communicatorHandler.sendEmptyMessage(0x02);
    }

    /**
     * Reads the listener when the post runs, not when it is queued, so a listener replaced in
     * between gets the result; with none set, the result is dropped.
     */
    private void notifyListener(int code, ResultCallback.ResultCode resultCode,
                                String message) {

        callbackHandler.post(() -> {

            ResultCallback listener;
            synchronized (lock) {
                listener = this.listener;
            }

            if (listener != null) {
                listener.onResult(code, resultCode, message);
            }

        });

    }

    /**
     * Accepted only while busy, so beginBusy must come first; otherwise it returns false and keeps
     * the old adapter.
     */
    public boolean setAdapter(UpdateRequest adapter) {

        synchronized (lock) {

            if (!busy) {

                Logger.warn("UpdateProcessor", "Cannot set communicator adapter because of not busy state");
                return false;
            }

            this.adapter = adapter;
        }

        return true;
    }

    public void endBusy() {

        synchronized (lock) {

            if (!busy) return;
            busy = false;
        }

    }

    /**
     * The check and the set share one lock, so of two racing callers only one gets true.
     */
    public boolean beginBusy() {

        synchronized (lock) {

            if (busy) return false;
            busy = true;
        }

        return true;
    }

    /**
     * Feeds StateHandler: 0x01 means communicator opened, 0x02 closed.
     */
    public void postMessage(int opcode) {
        stateHandler.sendEmptyMessage(opcode);
    }

    public void setListener(ResultCallback listener) {

        synchronized (lock) {
            this.listener = listener;
        }

    }

    /** Handles communicator opened (0x01) and closed (0x02) events. */
    private static class StateHandler extends Handler {

        /**
         * Weak so queued messages don't keep the processor alive; once it is collected, messages
         * are dropped.
         */
        private final WeakReference<UpdateProcessor> processorRef;

        StateHandler(Looper looper, UpdateProcessor processor) {
            super(looper);
            processorRef = new WeakReference<>(processor);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            if (msg == null) return;

            UpdateProcessor processor = processorRef.get();

            if (processor == null) return;

            synchronized (processor.lock) {

                if (!processor.busy) return;
            }

            switch (msg.what) {
                case (0x01):
                    switch (processor.state) {
                        case UPDATE:
                            processor.communicatorOpened = true;
                            processor.communicatorHandler.sendEmptyMessage(0x03);
                            break;
                        case IDLE:
                            break;
                    }

                    break;
                case (0x02):
                    switch (processor.state) {
                        case UPDATE:

                            // A closed event that comes before a successful close step in
                            // CommunicatorHandler counts as a lost connection.
                            if (!processor.connected) {
                                processor.finishWithError(1,
                                        ResultCallback.ResultCode.IO_ERR, "Connection lost");

                                break;
                            }

                            processor.communicatorOpened = false;

                            // A finished update is reported as success by the communicator looper;
                            // otherwise runUpdate already posted its failure, so busy is just
                            // cleared.
                            if (processor.updateDone) {
                                processor.communicatorHandler.sendEmptyMessage(0x04);
                                break;
                            }

                            processor.resetBusy();

                            break;
                        case IDLE:
                            break;
                    }

                    break;
            }
        }
    }

    /** Opens (0x01) and closes (0x02) the communicator, runs the update (0x03) and reports success (0x04). */
    private static class CommunicatorHandler extends Handler {

        private final WeakReference<UpdateProcessor> processorRef;

        CommunicatorHandler(Looper looper, UpdateProcessor processor) {
            super(looper);
            processorRef = new WeakReference<>(processor);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            if (msg == null) return;

            UpdateProcessor processor = processorRef.get();

            if (processor == null) return;

            synchronized (processor.lock) {

                if (!processor.busy) return;
            }

            switch (msg.what) {
                case (0x01):

                    // A synchronous adapter that wasn't ready fails here; an async one leaves the
                    // run waiting for postMessage(0x01), which leads to 0x03 through StateHandler.
                    if (!processor.adapter.isAsync()) {

                        processor.finishWithError(1,
                                ResultCallback.ResultCode.IO_ERR, "Failed to open communicator");
                    }

                    break;
                case (0x02):

                    // Not opened through the state looper because the adapter was ready at start,
                    // so the run finishes here, with success if the update completed.
                    if (!processor.communicatorOpened) {

                        if (processor.updateDone) {
                            processor.communicatorHandler.sendEmptyMessage(0x04);
                            break;
                        }

                        processor.resetBusy();

                        break;
                    }

                    // If isComplete returns true, nothing more happens here; the closed event on
                    // the state looper then ends the run.
                    processor.connected = true;
                    if (!processor.adapter.isComplete()) {

                        processor.connected = false;

                        processor.finishWithError(2,
                                ResultCallback.ResultCode.IO_ERR, "Failed to close communicator");
                    }

                    break;
                case (0x03):

                    processor.runUpdate();
                    break;
                case (0x04):

                    processor.finishWithError(0, ResultCallback.ResultCode.SUCCESS, null);
                    break;

            }

        }
    }

    private void resetBusy() {

        synchronized (lock) {
            busy = false;
        }

    }

    /**
     * When not busy it only posts INVALID_STATE. Otherwise it resets the per-run flags and either
     * opens the communicator with 0x01 or, if the adapter is already ready, goes straight to the
     * update with 0x03.
     */
    public void startUpdate(Uri uri) {

        synchronized (lock) {

            if (!busy) {

                notifyListener(1,
                        ResultCallback.ResultCode.INVALID_STATE, "Expected in BUSY state");
                return;
            }
        }

        if (adapter == null) {
            finishWithError(1, ResultCallback.ResultCode.IO_ERR, "Adapter not set");
            return;
        }

        state = UpdateState.UPDATE;

        communicatorOpened = false;
        updateDone = false;
        updateUri = uri;

        connected = false;

        if (!adapter.isReady()) {
            communicatorHandler.sendEmptyMessage(0x01);
        } else {
            communicatorHandler.sendEmptyMessage(0x03);
        }

    }

    private enum UpdateState {

        IDLE,
        UPDATE
    }

}
