/*
 * Classic Bluetooth communicator whose open, close, release and send bodies are empty, so choosing
 * it from the factory opens no connection.
 */
package com.honeywell.rfidservice.readers.communicators.defaults.bt;

import android.content.Context;

import app.reader.ReaderException2;

public class ClassicBtCommunicator extends BaseBtCommunicator {

    ClassicBtCommunicator(Context context) {
        super(context);
    }

    @Override
    public void close() {
    }


    @Override
    public void open() {
    }


    @Override
    public void release() {

    }

    @Override
    public void send(byte[] data) throws ReaderException2 {
    }
}
