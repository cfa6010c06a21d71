package no.evvilin.warehouse.screens.rfidreceipt

import kotlin.collections.ArrayDeque

/**
 * The most recent RSSI samples the live signal window shows; older readings drop out
 * once [size] is exceeded.
 */
class RfidSignalWindow(private val size: Int = RFID_SIGNAL_WINDOW_SIZE) {
    private val values = ArrayDeque<Int>()

    /** Feed a snapshot's samples in: oldest evicted first. */
    fun add(rssis: Collection<Int>) {
        for (rssi in rssis) values.addLast(rssi)
        // Trim after appending, so a batch bigger than size keeps only its newest samples.
        while (values.size > size) values.removeFirst()
    }

    fun snapshot(): List<Int> = values.toList()
}
