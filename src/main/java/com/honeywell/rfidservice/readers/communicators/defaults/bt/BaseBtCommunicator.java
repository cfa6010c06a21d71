/*
 * Base for Bluetooth communicators that holds the Android Context and the target device address,
 * which subclasses read through getAddress2 when opening. Fast polling requests are ignored at
 * this level.
 */
package com.honeywell.rfidservice.readers.communicators.defaults.bt;

import android.content.Context;

import comm.BaseCommunicator;

public abstract class BaseBtCommunicator extends BaseCommunicator {
    private final Context context;
    private String address;

    BaseBtCommunicator(Context context) {
        this.context = context;
    }

    @Override
    public void setFastPolling(boolean fastPolling) {
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final String getAddress2() {
        return address;
    }

    public Context getContext() {
        return context;
    }
}
