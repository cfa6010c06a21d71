package no.evvilin.warehouse.screens.rfidreceipt

/**
 * The reply for one ingested read set: its counts and per-SKU totals.
 *
 * [linesVersion] is the lines version reported with the reply. Null when none was returned.
 */
data class RfidEpcBatchResponse(
    val readSetId: String,
    val uniqueCount: Int,
    val onReceiptCount: Int,
    val offReceiptCount: Int,
    val unknownCount: Int,
    val malformedCount: Int,
    val skuCounts: Map<String, Int>?,
    val linesVersion: Long?,
)
