/*
 * Makes the same registration call as registerDevice and passes the server's Either through
 * unchanged: Left is an error, Right the response.
 */
package no.evvilin.warehouse

import arrow.core.Either
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbDeviceRegistrationResponse
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.sbInitiateDeviceRegistration

suspend fun registerDeviceForTenantCheck(
    machinery: SBAuthMachinery
): Either<SbServerResponseError, SbDeviceRegistrationResponse> {
    return sbInitiateDeviceRegistration(machinery)
}
