/*
 * Antenna layouts that createReader chooses and connect uses to pick the reader class.
 */
package com.norrilin;

public enum AntennaLayout {
    M5E_NA7_ONEANTS, M5E_NA7_TWOANTS, M5E_NA7_THREEANTS, M5E_NA7_FOURANTS, M5E_A7_FOURANTS, M5E_A7_TWOANTS, M6E_A7_FOURANTS, MT100_ONEANTS, MT200_TWOANTS, M45_FOURANTS
}
