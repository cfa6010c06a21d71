package no.evvilin.warehouse.screens.rfidreceipt

const val MAX_RFID_EPCS_PER_BATCH = 500

const val MAX_RFID_PROBE_EPCS = 20

/**
 * Batch and retry logic for RFID push. Independent from the UI and from the HTTP call.
 *
 * Invariants:
 * - At most one batch is in flight at a time.
 * - An EPC that is in a successfully sent batch is never resent within the same readSetId.
 * - On failure, a non-probe in-flight batch is returned to pending, ahead of what accumulated meanwhile.
 * - If the response returns a different readSetId than requested, readSetId is replaced
 *   and the confirmed set is cleared, so EPCs can be sent again.
 */
class RfidReadQueue(
    readSetId: String,
) {
    var readSetId: String = readSetId
        private set
    private val sent = HashSet<String>()
    private val pending = LinkedHashSet<String>()
    private var inFlight: RfidEpcBatch? = null
    private var inFlightIsProbe = false
    private var probe: List<String>? = null

    /** How many EPCs are known but not yet successfully sent, including the one in flight. */
    val unsentCount: Int get() = pending.size + (if (inFlightIsProbe) 0 else inFlight?.epcs?.size ?: 0)

    /** Adds new EPCs. Returns how many were new (not sent, not pending, not in flight). */
    fun add(epcs: Collection<String>): Int {
        var added = 0
        for (raw in epcs) {
            // Uppercasing makes hex EPCs that differ only in case count as one.
            val epc = raw.uppercase()
            // The in-flight check stops a duplicate that onFailure would later return to pending.
            if (epc in sent || epc in pending || inFlight?.epcs?.contains(epc) == true) continue
            pending.add(epc)
            added++
        }
        return added
    }

    /**
     * Requests one batch of already-confirmed EPCs as a probe against the server's read set.
     * The request is ignored if a probe is already waiting.
     */
    fun requestProbe(epcs: Collection<String>) {
        if (probe != null) return
        // Only already-confirmed EPCs are probed. An empty result becomes null, so no empty probe
        // is ever sent.
        probe = epcs.map { it.uppercase() }.distinct()
            .filter { it in sent }
            .take(MAX_RFID_PROBE_EPCS)
            .takeIf { it.isNotEmpty() }
    }

    /** Returns the next batch to send, or null if one is already in flight or there is nothing to send. */
    fun nextBatch(): RfidEpcBatch? {
        if (inFlight != null) return null
        // Pending EPCs always go before a waiting probe.
        if (pending.isNotEmpty()) {
            // LinkedHashSet keeps insertion order, so the oldest go first; 1200 pending are sent
            // as 500, 500 and 200.
            val epcs = pending.take(MAX_RFID_EPCS_PER_BATCH)
            pending.removeAll(epcs.toSet())
            inFlightIsProbe = false
            return RfidEpcBatch(readSetId, epcs).also { inFlight = it }
        }
        val probeEpcs = probe ?: return null
        probe = null
        inFlightIsProbe = true
        return RfidEpcBatch(readSetId, probeEpcs).also { inFlight = it }
    }

    /** The batch was accepted. [responseReadSetId] is the readSetId received from the server. */
    fun onSuccess(responseReadSetId: String) {
        // A result with nothing in flight is ignored.
        val batch = inFlight ?: return
        inFlight = null
        if (responseReadSetId == readSetId) {
            sent.addAll(batch.epcs)
        } else {
            readSetId = responseReadSetId
            sent.clear() // Everything sent under the old id no longer counts.
        }
    }

    /** The server reports [current] as the current read set. */
    fun onReadSet(current: String) {
        // While a batch is in flight, a change is left to onSuccess, which gets the response id.
        if (inFlight != null || current == readSetId) return
        readSetId = current
        sent.clear()
    }

    /** The batch was not confirmed. Unless it was a probe, its EPCs are pending again. */
    fun onFailure() {
        val batch = inFlight ?: return
        inFlight = null
        // A probe's EPCs are already in sent, so nothing returns to pending.
        if (inFlightIsProbe) return
        // This snapshot is taken before clearing so the failed batch can be put ahead of it.
        val newer = pending.toList()
        pending.clear()
        pending.addAll(batch.epcs) // Older first, then what accumulated during the request.
        pending.addAll(newer)
    }
}
