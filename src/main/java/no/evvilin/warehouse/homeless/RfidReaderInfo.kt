/*
 * Describes a connected RFID reader's versions, raw power values, session and profile.
 */
package no.evvilin.warehouse.homeless

data class RfidReaderInfo(
    val hardwareVersion: String?,
    val softwareVersion: String?,
    val powerRaw: List<Int>,
    val gen2Session: String?,
    val profile: Int?
)
