package no.evvilin.warehouse.screens.rfidreceipt

/** What the active reading session should communicate to the user right now. */
data class RfidReadingStatus(
    /** Summary of the read signal, if any. */
    val signal: RfidSignalSummary?,
    /** This reader cannot apply an EPC mask. */
    val maskUnavailable: Boolean,
    /** The selected power could not be applied. */
    val powerRejected: Boolean,
    /** Number of reads counted for this session. */
    val sessionReadCount: Int,
)
