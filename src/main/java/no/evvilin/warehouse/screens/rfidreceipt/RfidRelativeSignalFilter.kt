package no.evvilin.warehouse.screens.rfidreceipt

import no.evvilin.warehouse.homeless.RfidTagRead

/**
 * Beholder bare lesninger der medianen av RSSI for EPC-en innenfor [windowMs] ligger
 * høyst [marginDb] under den sterkeste taggen. Lesninger uten RSSI slipper alltid gjennom.
 */
internal class RfidRelativeSignalFilter(
    private val marginDb: Int = RFID_RELATIVE_SIGNAL_MARGIN_DB,
    private val windowMs: Long = RFID_RELATIVE_SIGNAL_WINDOW_MS
) {
    /**
     * Samples stay in arrival order, oldest first, which the front-only pruning relies on.
     */
    private val recent = ArrayDeque<Sample>()

    fun keep(now: Long, reads: List<RfidTagRead>): List<RfidTagRead> {
        recent.addAll(reads.mapNotNull { read -> read.rssi?.let { Sample(now, read.epcHex, it) } })
        // Stops at the first sample still in the window, so callers must pass a non-decreasing
        // now.
        while (recent.isNotEmpty() && recent.first().t <= now - windowMs) recent.removeFirst()
        val medians = recent
            .groupBy { it.epcHex }
            .mapValues { (_, samples) -> samples.map { it.rssi }.sorted().let { it[it.size / 2] } }
        val best = medians.values.maxOrNull()
        // With no RSSI samples in the window, every read passes unfiltered.
        return if (best == null) reads else reads.filter {
            it.rssi == null || medians.getValue(it.epcHex) >= best - marginDb
        }
    }

    private class Sample(val t: Long, val epcHex: String, val rssi: Int)
}
