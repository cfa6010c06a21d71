/*
 * Routes an incoming driver object to the RfidReader: a ReaderOperations instance becomes its
 * driver, null clears the driver, and any other object is only logged.
 */
package com.honeywell.rfidservice.rfid;

import logging.Logger;

public class ReaderDispatcher {
    private static final String TAG = "j";

    private final RfidReader reader;

    public ReaderDispatcher(RfidReader reader) {
        this.reader = reader;
    }

    public void dispatch(Object object) {
        if(object instanceof ReaderOperations) {
            reader.setReaderDriver((ReaderOperations)object);
        } else if (object == null) {
            reader.setReaderDriver(null);
        } else {
            Logger.log(TAG, "Un-support reader " + object);
        }
    }
}
