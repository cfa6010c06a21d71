/*
 * Hands device registration to sbInitiateDeviceRegistration and returns its Either unchanged, with
 * Left holding the server error and Right the registration response.
 */
package no.evvilin.warehouse

import arrow.core.Either
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbDeviceRegistrationResponse
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.sbInitiateDeviceRegistration

suspend fun registerDevice(
    machinery: SBAuthMachinery
): Either<SbServerResponseError, SbDeviceRegistrationResponse> {
    return sbInitiateDeviceRegistration(machinery)
}
