/*
 * Result of device authentication; NotBoarded comes only from the first request.
 */
package no.evvilin.warehouse.homeless

sealed class SbDeviceAuthResult {
    object NotBoarded : SbDeviceAuthResult()
    object Authenticated : SbDeviceAuthResult()
    data class Failed(val error: SbServerResponseError) : SbDeviceAuthResult()
}
