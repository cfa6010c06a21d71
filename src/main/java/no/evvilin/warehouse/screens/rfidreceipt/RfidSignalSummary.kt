package no.evvilin.warehouse.screens.rfidreceipt

/**
 * How a session read, in dBm, derived from the RSSI samples of the reader.
 */
data class RfidSignalSummary(
    /** Strongest reading seen. */
    val strongestDbm: Int,
    val medianDbm: Int,
    val weakestDbm: Int,
    /** Number of samples behind the figures. */
    val sampleCount: Int,
    /** Sample counts per [RFID_SIGNAL_BUCKET_DB] dB, weakest bucket first. */
    val buckets: List<Int>,
) {
    companion object {
        /**
         * Buckets between [RFID_SIGNAL_WEAKEST_EDGE_DBM] and [RFID_SIGNAL_STRONGEST_EDGE_DBM]
         * in [RFID_SIGNAL_BUCKET_DB] steps.
         */
        val BUCKET_COUNT = 16

        /**
         * Integer steps up from -100 dBm, so -63 gives 37/5 = 7. Readings outside the band clamp
         * to the end buckets, so -20 and stronger land in 15.
         */
        fun bucketOf(rssi: Int): Int =
            ((rssi - RFID_SIGNAL_WEAKEST_EDGE_DBM) / RFID_SIGNAL_BUCKET_DB).coerceIn(0, BUCKET_COUNT - 1)

        fun of(rssis: List<Int>): RfidSignalSummary? {
            if (rssis.isEmpty()) return null
            // The median takes the upper middle for an even count: four samples give index 2.
            val sorted = rssis.sorted()
            val counts = IntArray(BUCKET_COUNT)
            for (rssi in rssis) counts[bucketOf(rssi)]++
            return RfidSignalSummary(
                strongestDbm = sorted.last(),
                medianDbm = sorted[sorted.size / 2],
                weakestDbm = sorted.first(),
                sampleCount = rssis.size,
                buckets = counts.toList(),
            )
        }
    }
}
