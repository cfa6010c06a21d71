@file:JvmName("RfidFeedbackKt")

package no.evvilin.warehouse.screens.rfidreceipt

/**
 * Minimum gap between two tick cues.
 */
internal const val RFID_TICK_INTERVAL_MS = 66L

/**
 * How long offline-with-unsent-reads must last before that becomes an error rather than a wobble.
 */
internal const val RFID_OFFLINE_ERROR_AFTER_MS = 10_000L
