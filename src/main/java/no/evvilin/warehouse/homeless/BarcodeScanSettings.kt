package no.evvilin.warehouse.homeless

/**
 * The no-argument instance means manual mode with a 400 ms same-symbol timeout.
 */
data class BarcodeScanSettings(
    val mode: BarcodeScanMode = BarcodeScanMode.DEFAULT,
    val sameSymbolTimeoutMs: Int = 400
)
