/*
 * Default margin and time window for RfidRelativeSignalFilter.
 */
@file:JvmName("RfidRelativeSignalFilterKt")

package no.evvilin.warehouse.screens.rfidreceipt

/**
 * Reads survive if their median RSSI is within 10 of the strongest.
 */
internal const val RFID_RELATIVE_SIGNAL_MARGIN_DB = 10
internal const val RFID_RELATIVE_SIGNAL_WINDOW_MS = 2_000L
