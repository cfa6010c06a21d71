package no.evvilin.warehouse.screens.rfidreceipt

/**
 * Where log lines go.
 */
interface RfidReadLogSink {
    /** Queues one line. */
    fun append(line: String)

    /** Writes queued lines. */
    suspend fun flush()

    /** Closes the destination. */
    fun close()
}
