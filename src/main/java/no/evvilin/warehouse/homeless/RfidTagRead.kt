package no.evvilin.warehouse.homeless

/**
 * One read tag as reported by an RFID reader backend.
 */
data class RfidTagRead(
    val epcHex: String,
    val rssi: Int?,
    val antenna: Int? = null,
    val powerDbm: Int? = null,
    val maskHex: String? = null
)
