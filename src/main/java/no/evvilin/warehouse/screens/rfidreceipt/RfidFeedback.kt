package no.evvilin.warehouse.screens.rfidreceipt

import java.math.BigDecimal
import no.evvilin.warehouse.homeless.RfidReaderState

/**
 * Decides which feedback event (if any) to play, from changes we observe between the previous and
 * the current state.
 *
 *  - [RfidFeedbackEvent.LineFound] — a line whose count was zero got its first tag.
 *  - [RfidFeedbackEvent.LineCompleted] — a line's count rose to exactly its positive quantity.
 *  - [RfidFeedbackEvent.Tick] — a batch of new reads, throttled.
 *  - [RfidFeedbackEvent.Deviation] — the count went **over** the entered quantity.
 *  - [RfidFeedbackEvent.AllCounted] — the screen state just became all counted.
 *  - [RfidFeedbackEvent.Error] — reader down, the server refusing the session, or offline too long.
 */
internal class RfidFeedback {
    /**
     * Null until the first tick, so the first batch with new reads always ticks.
     */
    private var lastTickMs: Long? = null
    private var previous: RfidFeedbackSnapshot? = null
    private var offlineErrorFired = false

    /**
     * The cue for a batch of [newUniqueCount] reads (already deduped) at [nowMs], or null. Throttled
     * to one every [RFID_TICK_INTERVAL_MS].
     */
    fun onNewReads(
        newUniqueCount: Int,
        nowMs: Long,
    ): RfidFeedbackEvent? {
        if (newUniqueCount <= 0) return null
        val last = lastTickMs
        // A batch dropped here leaves lastTickMs as it was. With a 66 ms gap, batches at 0, 40 and
        // 70 ms tick at 0 and 70 only.
        if (last != null && nowMs - last < RFID_TICK_INTERVAL_MS) return null
        lastTickMs = nowMs
        return RfidFeedbackEvent.Tick
    }

    /**
     * The result of comparing a new [snapshot] to the previous one, at [nowMs], or null when
     * nothing should play.
     */
    fun onSnapshot(
        snapshot: RfidFeedbackSnapshot,
        nowMs: Long,
    ): RfidSnapshotFeedback? {
        val before = previous
        // Stored before any early return, so every snapshot, even a silent one, becomes the
        // baseline for the next.
        previous = snapshot

        // Offline can be re-armed by reconnecting, so the latch resets once we're back online.
        if (snapshot.offlineSinceMs == null) offlineErrorFired = false

        if (before == null) {
            // First observation: nothing to compare against; an offline spell that is already too
            // long counts as reported.
            offlineErrorFired = isOfflineTooLong(snapshot, nowMs)
            return null
        }

        // A refusal, a reader going down, or offline held too long each fire their cue once.
        if (isError(before, snapshot, nowMs)) return RfidSnapshotFeedback(false, RfidFeedbackEvent.Error)

        // Union of both key sets; a GTIN missing on one side counts as 0.
        val gtins = before.counts.keys + snapshot.counts.keys
        // A count decreasing never plays an event.
        if (gtins.any { (snapshot.counts[it] ?: 0) < (before.counts[it] ?: 0) }) return null

        // Neither does a drop in the off-receipt or unknown counts.
        val offPile =
            snapshot.offReceiptCount < before.offReceiptCount ||
                snapshot.unknownCount < before.unknownCount
        if (offPile) return null

        val arrived = gtins.filter { (snapshot.counts[it] ?: 0) > (before.counts[it] ?: 0) }
        if (arrived.isEmpty()) return null

        // Order sets priority: AllCounted, then Deviation, then LineCompleted, then LineFound.
        // Only one event is returned.
        val event =
            when {
                snapshot.screenState == RfidScreenState.AllCounted &&
                    before.screenState != RfidScreenState.AllCounted -> RfidFeedbackEvent.AllCounted
                arrived.any { gtin ->
                    val qty = snapshot.targetQty(gtin) ?: return@any false
                    snapshot.newTagCount(gtin) > qty
                } -> RfidFeedbackEvent.Deviation
                arrived.any { gtin ->
                    val qty = snapshot.targetQty(gtin) ?: return@any false
                    // compareTo rather than equals, so 5 and 5.00 count as equal.
                    qty.signum() > 0 && snapshot.newTagCount(gtin).compareTo(qty) == 0
                } -> RfidFeedbackEvent.LineCompleted
                arrived.any { (before.counts[it] ?: 0) == 0 } -> RfidFeedbackEvent.LineFound
                else -> null
            }
        // lineCounted is true even when event is null, because some line's count rose.
        return RfidSnapshotFeedback(lineCounted = true, event = event)
    }

    private val RfidFeedbackSnapshot.screenState: RfidScreenState
        get() = rfidScreenState(quantities, counts)

    private fun RfidFeedbackSnapshot.newTagCount(gtin: String): BigDecimal = BigDecimal(counts[gtin] ?: 0)

    /**
     * A negative quantity clamps to 0, so any tag read under that line is a Deviation.
     */
    private fun RfidFeedbackSnapshot.targetQty(gtin: String): BigDecimal? = quantities[gtin]?.max(BigDecimal.ZERO)

    private fun isOfflineTooLong(
        snapshot: RfidFeedbackSnapshot,
        nowMs: Long,
    ): Boolean {
        val since = snapshot.offlineSinceMs ?: return false
        return snapshot.unsentCount > 0 && nowMs - since > RFID_OFFLINE_ERROR_AFTER_MS
    }

    private fun isError(
        before: RfidFeedbackSnapshot,
        snapshot: RfidFeedbackSnapshot,
        nowMs: Long,
    ): Boolean {
        val readerDown = snapshot.readerState.isDown() && !before.readerState.isDown()
        val refused = snapshot.refusal != null && before.refusal == null
        // Sets the latch as a side effect, so isError must run at most once per snapshot.
        val offline = !offlineErrorFired && isOfflineTooLong(snapshot, nowMs)
        if (offline) offlineErrorFired = true
        return readerDown || refused || offline
    }

    private fun RfidReaderState.isDown(): Boolean =
        this == RfidReaderState.DISCONNECTED || this == RfidReaderState.FAILED
}
