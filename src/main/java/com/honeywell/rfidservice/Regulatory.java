/*
 * Describes one regulatory setting: a frequency range, minimum and maximum power, a description
 * and an optional list of discrete frequencies; Power pairs a value with an include flag for
 * display.
 */
package com.honeywell.rfidservice;

import java.util.ArrayList;
import java.util.List;

public class Regulatory {
    static public class Power {
        /**
         * Power value meaning none was given; toString prints Not defined for it.
         */
        static public final int NOT_DEFINED = -1;
        private final int powerValue;
        private final boolean includeValue;

        public Power(int value, boolean include) {
            powerValue = value;
            includeValue = include;
        }

        public int getPowerValue() {
            return powerValue;
        }

        public boolean isIncludeValue() {
            return includeValue;
        }

        @Override
        public String toString() {
            String value;
            if (NOT_DEFINED != powerValue) {
                value = String.valueOf(powerValue);
                if (includeValue) {
                    value += "(Include " + powerValue + ")";
                }
            } else {
                value = "Not defined";
            }
            return value;
        }
    }

    private final int maxFrequency;
    private final int minFrequency;
    private final Power minPower;
    private final Power maxPower;
    private final String description;
    private final List<Integer> frequencyList = new ArrayList<>();

    public Regulatory(int minF, int maxF, Power min, Power max, String desc, List<Integer> fList) {
        minFrequency = minF;
        maxFrequency = maxF;
        minPower = min;
        maxPower = max;
        description = desc;
        // Copies fList, so later changes to the caller's list don't show here; a null fList throws
        // NullPointerException.
        frequencyList.addAll(fList);
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Integer> getFrequencyList() {
        return frequencyList;
    }

    public int getMaxFrequency() {
        return maxFrequency;
    }

    public Power getMaxPower() {
        return maxPower;
    }

    public int getMinFrequency() {
        return minFrequency;
    }

    public Power getMinPower() {
        return minPower;
    }

    /**
     * True when the constructor got at least one frequency.
     */
    public boolean supportFrequencyList() {
        return !frequencyList.isEmpty();
    }
}
