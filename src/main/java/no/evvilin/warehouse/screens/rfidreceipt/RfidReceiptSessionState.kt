package no.evvilin.warehouse.screens.rfidreceipt

// UI-tilstand for en RFID-kvitteringssesjon.
data class RfidReceiptSessionState(
    val join: RfidScanSessionJoinInfo,
    val lines: RfidScanSessionLines,
    // SKU-nøkkel → antall
    val skuCounts: Map<String, Int>,
    val offReceiptCount: Int,
    val unknownCount: Int,
    val unsentCount: Int,
    // Null når sesjonen ikke er avvist.
    val refusal: RfidScanSessionRefusal?,
    // Tidspunkt da forbindelsen ble borte; null mens online.
    val offlineSinceMs: Long?,
    val readMask: String?,
    val signal: List<Int>,
    val rawReadCount: Int,
)
