package no.evvilin.warehouse.screens.rfidreceipt

/**
 * One batch of reads for a single read set. [epcs] are the raw EPC payloads in this batch.
 */
data class RfidEpcBatch(
    val readSetId: String,
    val epcs: List<String>,
)
