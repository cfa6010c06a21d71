/*
 * Narrows requested frequency lists to those a region allows under regulatory rules, for reader
 * drivers that extend this class. Subclasses supply the internal region and frequency setters that
 * ReaderController reaches. The region is either passed in or read from DeviceConfig.flags, which
 * is used as an index into Region.values(). Each failure path (region lookup throwing, Context
 * gone, or the filter returning null) logs and returns the input unchanged rather than throwing.
 */
package com.honeywell.rfidservice.rfid;

import android.content.Context;

import com.honeywell.rfidservice.DeviceConfig;
import logging.Logger;
import regulatory2.FrequencyFilter;

import java.lang.ref.WeakReference;
import java.util.List;

abstract public class BaseReader implements ReaderOperations {
    /**
     * Held weakly so the reader does not keep the Context alive; once the Context is collected,
     * filtering is skipped.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Taken from the runtime subclass, so each driver logs under its own class name.
     */
    private final String tag = getClass().getSimpleName();

    BaseReader(Context ctx) {
        this.contextRef = new WeakReference<>(ctx);
    }

    /**
     * Reached through ReaderController.setFrequencies, which passes its list and boolean through
     * unchanged.
     */
    abstract void setFrequenciesInternal(List<Integer> frequencies, boolean filter) throws RfidReaderException;
    abstract void setRegionInternal(Region region) throws RfidReaderException;

    /**
     * When the stored index is -1, getRegion is queried first; if that throws, the list comes back
     * unfiltered.
     */
    protected List<Integer> filterFrequencies(List<Integer> frequencies) {
        // -1 means the region index has not been read yet
        if (-1 == DeviceConfig.flags) {
            try {
                getRegion();
            } catch (RfidReaderException e) {
                Logger.error(tag, "Failed to get region: " + e.getMessage());
                return frequencies;
            }
        }

        final Context ctx = contextRef.get();
        if (ctx != null) {
            // flags is read as a position in Region.values(), the same numbering Region.indexOf
            // produces, so it depends on the enum's declaration order.
            List<Integer> filtered = FrequencyFilter.filterFrequencies(ctx, Region.values()[DeviceConfig.flags], frequencies);
            if (filtered == null) {
                Logger.error(tag, "Failed to get frequencies for region " + Region.values()[DeviceConfig.flags] + " according to regulatory.");
                return frequencies;
            }
            return filtered;
        } else {
            Logger.error(tag, "Context not available.");
            return frequencies;
        }
    }

    /**
     * Array version of the List overload, with the same fallback rules.
     */
    protected int[] filterFrequencies(int[] frequencies) {
        if (-1 == DeviceConfig.flags) {
            try {
                getRegion();
            } catch (RfidReaderException e) {
                Logger.error(tag, "Failed to get region: " + e.getMessage());
                return frequencies;
            }
        }

        final Context ctx = contextRef.get();
        if (ctx != null) {
            int[] filtered = FrequencyFilter.filterFrequencies(ctx, Region.values()[DeviceConfig.flags], frequencies);
            if (filtered == null) {
                Logger.error(tag, "Failed to get frequencies for region " + Region.values()[DeviceConfig.flags] + " according to regulatory.");
                return frequencies;
            }
            return filtered;
        } else {
            Logger.error(tag, "Context not available.");
            return frequencies;
        }
    }

    /**
     * Filters against the region given, without consulting DeviceConfig.flags or calling
     * getRegion.
     */
    protected int[] filterFrequencies(Region region, int[] frequencies) {
        int[] freq;
        final Context ctx = contextRef.get();
        if (ctx != null) {
            freq = FrequencyFilter.filterFrequencies(ctx, region, frequencies);
            if (freq == null) {
                Logger.error(tag, "Failed to get frequencies for region " + region + " according to regulatory.");
                freq = frequencies;
            }
        } else {
            Logger.error(tag, "Context not available.");
            freq = frequencies;
        }

        return freq;
    }
}
