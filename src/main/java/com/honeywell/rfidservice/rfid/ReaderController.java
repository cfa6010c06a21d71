/*
 * Thin facade over an RfidReader. It reports the reader model and runs firmware or bootloader
 * updates, translating ReaderCallback events into RfidFirmwareUpdateListener calls and reporting
 * every error as UPGRADE_FAILURE. Region and frequency changes go to the package-private
 * BaseReader hooks, but only when the object passed in is a BaseReader.
 */
package com.honeywell.rfidservice.rfid;

import com.honeywell.rfidservice.RfidFirmwareUpdateListener;

import java.util.List;

public class ReaderController {
    final private RfidReader reader;

    public ReaderController(RfidReader reader) {
        this.reader = reader;
    }

    public ReaderModel getReaderType() {
        return reader.getReaderType();
    }

    /**
     * Returns false without starting anything unless the wrapped reader holds an
     * AbstractRfidReader driver. delay is a sleep in milliseconds before the update begins.
     */
    public boolean updateFirmware(final String file, final RfidFirmwareUpdateListener listener, boolean isSkipRetry, long delay) {
        return reader.updateFirmware(file, new ReaderCallback() {
            @Override
            public void onComplete() {
                listener.onUpdateFinished();
            }

            @Override
            public void onError(String desc) {
                listener.onUpdateFailed(desc, RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE);
            }

            @Override
            public void onProgress(long current, long total) {
                // Percent equals current * 100 / total in integer division. For example, 500 of
                // 2000 gives 50000 / 2000 = 25.
                listener.onProgressChanged((int)(current * 100 / total));
            }
        }, isSkipRetry, delay);
    }

    /**
     * Same adapter as updateFirmware, routed to the reader's bootloader path.
     */
    public boolean updateBootloader(final String file, final RfidFirmwareUpdateListener listener, boolean isSkipRetry, long delay) {
        return reader.updateBootloader(file, new ReaderCallback() {
            @Override
            public void onComplete() {
                listener.onUpdateFinished();
            }

            @Override
            public void onError(String desc) {
                listener.onUpdateFailed(desc, RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE);
            }

            @Override
            public void onProgress(long current, long total) {
                // Same integer percentage as updateFirmware; a total of 0 makes the long division
                // throw ArithmeticException.
                listener.onProgressChanged((int)(current * 100 / total));
            }
        }, isSkipRetry, delay);
    }

    /**
     * Acts on the reader argument, not on the wrapped field, and rejects anything that is not a
     * BaseReader. A null argument fails instanceof and then throws NullPointerException while the
     * message is built.
     */
    public void setRegion(Object reader, Region region) throws RfidReaderException {
        if (reader instanceof BaseReader) {
            BaseReader baseReader = (BaseReader) reader;
            baseReader.setRegionInternal(region);
        } else {
            throw new RfidReaderException("Unsupport setting region for reader: " + reader.getClass().getName());
        }
    }

    /**
     * Same BaseReader check as setRegion; the list and flag go to setFrequenciesInternal
     * unchanged.
     */
    public void setFrequencies(Object reader, List<Integer> frequencies, boolean filtered) throws RfidReaderException {
        if (reader instanceof BaseReader) {
            BaseReader baseReader = (BaseReader) reader;
            baseReader.setFrequenciesInternal(frequencies, filtered);
        } else {
            throw new RfidReaderException("Unsupport setting frequencies for reader: " + reader.getClass().getName());
        }
    }
}
