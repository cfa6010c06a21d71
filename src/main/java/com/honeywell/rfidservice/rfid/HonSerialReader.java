/*
 * Wraps a HoneywellReader attached over the serial port that DeviceConfig names, and saves
 * frequency choices to the app's default shared preferences. create is the entry point: it tries
 * to build the real reader and, on ReaderException2, returns a stub reader with no core whose
 * status is UNKNOWN, so callers get a non-null object either way.
 */
package com.honeywell.rfidservice.rfid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.honeywell.rfidservice.DeviceConfig;
import app.reader.HoneywellReader;
import app.reader.ReaderException2;
import logging.Logger;

import java.util.List;

public class HonSerialReader extends AbstractRfidReader {
    /** Private constructor */
    private HonSerialReader(Context context) throws ReaderException2 {
        super(context);
        // A null core means the reader could not be built; throwing here makes create fall back to
        // the stub.
        if (getCore() == null)
            throw new ReaderException2("Failed to create HonSerialReader");
    }

    @Override
    protected HoneywellReader createCore(Object... params) {
        try {
            return new HoneywellReader.ReaderBuilder()
                    .setUartPath(DeviceConfig.getSerialPort())
                    .build();
        } catch (ReaderException2 e) {
            Logger.logException(e);
            // Returning null rather than throwing lets the constructor's null check turn this into
            // ReaderException2.
            return null;
        }
    }

    @Override
    protected void releaseResources() {
        //do nothing
    }

    @Override
    protected void writeFreqsToFlash2(List<Integer> freqs) {
        Context context = contextRef2.get();
        // Nothing is saved when the context is gone; the call only logs it.
        if (context == null) {
            Logger.log(getReaderName(), "Failed to save frequents to flash because context's gone");
            return;
        }

        // Frequencies are joined with commas, so [902750, 903250] is stored as "902750,903250".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < freqs.size(); i++) {
            if (i != 0) sb.append(",");
            sb.append(freqs.get(i));
        }

        // The reader ordinal, the frequency list and DeviceConfig.flags are written together;
        // apply updates memory at once and writes to disk in the background.
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("__reader", getDeviceInfo().ordinal());
        editor.putString("__freqs", sb.toString());
        editor.putInt("__regionId", DeviceConfig.flags);
        editor.apply();
    }

    protected String getReaderName() {
        return"HonSerialReader";
    }

    /**
     * Safely create HonSerialReader
     * @return can't fail
     */
    public static AbstractRfidReader create(Context context) {
        try {
            return new HonSerialReader(context);
        } catch (ReaderException2 e) {
            Logger.logException(e);
            // The stub's createCore returns null, so it has no working core, and getStatus is
            // overridden to report UNKNOWN.
            return new AbstractRfidReader(context) {
                @Override
                protected HoneywellReader createCore(Object... params) {
                    return null;
                }

                @Override
                protected void releaseResources() {
                    //do nothing
                }

                @Override
                public ReaderModel getStatus() {
                    return ReaderModel.UNKNOWN;
                }
            };
        }
    }
}
