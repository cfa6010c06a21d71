@file:JvmName("RfidSignalSummaryKt")

package no.evvilin.warehouse.screens.rfidreceipt

/** How many recent RSSI samples the live signal window keeps. */
const val RFID_SIGNAL_WINDOW_SIZE = 200

/** The dBm band the diagram spans, fixed. */
const val RFID_SIGNAL_WEAKEST_EDGE_DBM = -100

const val RFID_SIGNAL_STRONGEST_EDGE_DBM = -20

/**
 * Bucket width: the 80 dB band over 5 dB gives 16 buckets.
 */
const val RFID_SIGNAL_BUCKET_DB = 5
