package no.evvilin.warehouse.screens.rfidreceipt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import no.evvilin.warehouse.homeless.RfidReaderInfo
import no.evvilin.warehouse.homeless.RfidReaderSettings
import no.evvilin.warehouse.homeless.RfidTagRead

// Grenser for ventetid mellom nye forsøk, og intervall for oppfrisking i ro.
internal const val RFID_RETRY_MIN_DELAY_MS = 1_000L
/**
 * The longest retry wait is 15 times the shortest, or three idle refresh intervals.
 */
internal const val RFID_RETRY_MAX_DELAY_MS = 15_000L
internal const val RFID_IDLE_REFRESH_INTERVAL_MS = 5_000L

// Intervall mellom prober.
internal const val RFID_PROBE_INTERVAL_MS = 3_000L

/**
 * One joined receipt session. Keeps the reads whose EPC carries one of the session's company
 * prefixes and stands out in signal, sends their EPCs to the server in batches through [api]
 * (retrying, with a growing wait, while the server cannot be reached), takes the per-line counts
 * from the answers, and writes every read and reader event to [log].
 *
 * Reads arrive on the reader's thread; the sending runs in [scope] until [close].
 */
class RfidReceiptSession(
    join: RfidScanSessionJoinInfo,
    lines: RfidScanSessionLines,
    settings: RfidReaderSettings,
    private val api: RfidReceiptSessionApi,
    private val log: RfidReadLogSink,
    appVersion: String,
    device: String,
    private val nowMs: () -> Long = System::currentTimeMillis,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val queue = RfidReadQueue(lines.readSetId)
    private var filter = RfidReadFilter(RfidReceiptEpcPrefixes.of(lines.lines))
    private val relativeFilter = RfidRelativeSignalFilter()
    private val signalWindow = RfidSignalWindow()
    private var powerDbm = settings.powerDbm
    private var maskSupported = true
    private var reading = false
    private var lastProbeMs: Long? = null
    private var closed = false

    // Set while waiting after a failed call: then only the network coming back cuts the wait short.
    @Volatile private var backingOff = false
    private val wake = Channel<Unit>(Channel.CONFLATED)

    private val mutableState = MutableStateFlow(
        RfidReceiptSessionState(
            join = join,
            lines = lines,
            skuCounts = lines.lines.associate { it.skuId to it.epcCount },
            offReceiptCount = join.offReceiptCount,
            unknownCount = join.unknownCount,
            unsentCount = 0,
            refusal = null,
            offlineSinceMs = null,
            readMask = filter.maskHex,
            signal = emptyList(),
            rawReadCount = 0,
        ),
    )
    val state: StateFlow<RfidReceiptSessionState> = mutableState.asStateFlow()

    private val sender: Job

    init {
        val t = nowMs()
        log.append(RfidReadLogRecords.session(t, join.id, join.sourceNumber, join.warehouseName, appVersion, device))
        log.append(RfidReadLogRecords.lines(t, lines.linesVersion, lines.lines))
        log.append(RfidReadLogRecords.settings(t, powerDbm, filter.maskHex))
        log.append(RfidReadLogRecords.readSet(t, queue.readSetId))
        sender = scope.launch { send() }
    }

    /**
     * Takes a batch of reads from the reader. Returns how many new EPCs it added to the session, or
     * null once the session is closed or refused.
     */
    fun addRawReads(reads: List<RfidTagRead>): Int? = synchronized(this) {
        if (closed || mutableState.value.refusal != null) return@synchronized null
        val now = nowMs()
        reads.forEach { log.append(RfidReadLogRecords.read(now, it)) }
        val ours = reads.filter(filter::keep)
        signalWindow.add(ours.mapNotNull { it.rssi })
        val kept = relativeFilter.keep(now, ours).map { it.epcHex }
        val added = queue.add(kept)
        // Tags read again and again add nothing; a few of them, now and then, ask the server
        // whether its read set is still the one they were sent to.
        val probe = added == 0 && kept.isNotEmpty() && lastProbeMs.let { it == null || now - it >= RFID_PROBE_INTERVAL_MS }
        if (probe) {
            queue.requestProbe(kept)
            lastProbeMs = now
        }
        publish { it.copy(signal = signalWindow.snapshot(), rawReadCount = it.rawReadCount + reads.size) }
        if ((added > 0 || probe) && !backingOff) wake.trySend(Unit)
        added
    }

    fun onNetworkOnline(online: Boolean) {
        if (online) {
            wake.trySend(Unit)
        } else {
            synchronized(this) { wentOffline() }
        }
    }

    fun setReadSettings(settings: RfidReaderSettings) = synchronized(this) {
        if (settings.powerDbm != powerDbm) {
            powerDbm = settings.powerDbm
            log.append(RfidReadLogRecords.settings(nowMs(), powerDbm, filter.maskHex))
        }
    }

    fun onReaderInfo(address: String?, info: RfidReaderInfo) = synchronized(this) {
        log.append(RfidReadLogRecords.reader(nowMs(), address, info))
    }

    /** A reader that cannot mask gets no mask; the prefix filter still applies to what it reads. */
    fun onMaskSupported(supported: Boolean) = synchronized(this) {
        maskSupported = supported
        log.append(RfidReadLogRecords.mask(nowMs(), supported))
        publish { it.copy(readMask = readMask()) }
    }

    fun onReading(reading: Boolean) = synchronized(this) {
        if (reading != this.reading) {
            this.reading = reading
            log.append(RfidReadLogRecords.trigger(nowMs(), reading))
        }
    }

    suspend fun flushLog() {
        log.flush()
    }

    fun close() {
        synchronized(this) { closed = true }
        sender.cancel()
        log.close()
    }

    private fun readMask(): String? = if (maskSupported) filter.maskHex else null

    // Caller holds the lock.
    private fun publish(change: (RfidReceiptSessionState) -> RfidReceiptSessionState) {
        mutableState.update { change(it).copy(unsentCount = queue.unsentCount) }
    }

    // Caller holds the lock.
    private fun wentOffline() {
        publish { if (it.offlineSinceMs == null) it.copy(offlineSinceMs = nowMs()) else it }
    }

    // Caller holds the lock.
    private fun logReadSetChange(before: String) {
        if (queue.readSetId != before) log.append(RfidReadLogRecords.readSet(nowMs(), queue.readSetId))
    }

    /**
     * Sends the pending batches one at a time; when there is nothing to send, refreshes the lines
     * every [RFID_IDLE_REFRESH_INTERVAL_MS]. After a failed call it waits from
     * [RFID_RETRY_MIN_DELAY_MS], doubling up to [RFID_RETRY_MAX_DELAY_MS]. A refusal ends it.
     */
    private suspend fun send() {
        var retryDelayMs = RFID_RETRY_MIN_DELAY_MS
        var lastCallMs = nowMs()
        while (true) {
            val batch = synchronized(this) { queue.nextBatch() }
            val idleMs = nowMs() - lastCallMs
            if (batch == null && idleMs < RFID_IDLE_REFRESH_INTERVAL_MS) {
                withTimeoutOrNull(RFID_IDLE_REFRESH_INTERVAL_MS - idleMs) { wake.receive() }
                continue
            }
            val ok = if (batch != null) post(batch) else refreshLines()
            lastCallMs = nowMs()
            if (mutableState.value.refusal != null) return
            if (ok) {
                retryDelayMs = RFID_RETRY_MIN_DELAY_MS
            } else {
                backingOff = true
                wake.tryReceive()
                withTimeoutOrNull(retryDelayMs) { wake.receive() }
                backingOff = false
                retryDelayMs = (retryDelayMs * 2).coerceAtMost(RFID_RETRY_MAX_DELAY_MS)
            }
        }
    }

    private suspend fun post(batch: RfidEpcBatch): Boolean {
        val call = api.postEpcBatch(batch).getOrNull()
        val linesVersion = synchronized(this) {
            when (call) {
                null -> {
                    queue.onFailure()
                    wentOffline()
                    return false
                }
                is RfidScanSessionCall.Refused -> {
                    queue.onFailure()
                    publish { it.copy(refusal = call.refusal) }
                    return false
                }
                is RfidScanSessionCall.Ok -> {
                    val answer = call.value
                    val before = queue.readSetId
                    queue.onSuccess(answer.readSetId)
                    logReadSetChange(before)
                    publish {
                        it.copy(
                            skuCounts = answer.skuCounts ?: it.skuCounts,
                            offReceiptCount = answer.offReceiptCount,
                            unknownCount = answer.unknownCount,
                            offlineSinceMs = null,
                        )
                    }
                    answer.linesVersion
                }
            }
        }
        // The server's lines changed since they were fetched: fetched again at once.
        return linesVersion == null || linesVersion == mutableState.value.lines.linesVersion || refreshLines()
    }

    private suspend fun refreshLines(): Boolean {
        val call = api.fetchLines().getOrNull()
        return synchronized(this) {
            when (call) {
                null -> {
                    wentOffline()
                    false
                }
                is RfidScanSessionCall.Refused -> {
                    publish { it.copy(refusal = call.refusal) }
                    false
                }
                is RfidScanSessionCall.Ok -> {
                    val lines = call.value
                    if (lines.linesVersion != mutableState.value.lines.linesVersion) {
                        log.append(RfidReadLogRecords.lines(nowMs(), lines.linesVersion, lines.lines))
                    }
                    filter = RfidReadFilter(RfidReceiptEpcPrefixes.of(lines.lines))
                    val before = queue.readSetId
                    queue.onReadSet(lines.readSetId)
                    logReadSetChange(before)
                    publish {
                        it.copy(
                            lines = lines,
                            skuCounts = lines.lines.associate { line -> line.skuId to line.epcCount },
                            offlineSinceMs = null,
                            readMask = readMask(),
                        )
                    }
                    true
                }
            }
        }
    }
}
