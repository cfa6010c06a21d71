package no.evvilin.warehouse.screens.rfidreceipt

/**
 * Oppslått skannesesjon med kilden den hører til og tellingene for lesesettet.
 */
data class RfidScanSessionJoinInfo(
    val id: String,
    val sourceType: String,
    val sourceNumber: String?,
    val sourceName: String?,
    val warehouseName: String,
    val readSetId: String,
    val uniqueCount: Int,
    val onReceiptCount: Int,
    val offReceiptCount: Int,
    val unknownCount: Int
)
