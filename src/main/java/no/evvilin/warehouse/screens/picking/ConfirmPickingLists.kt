/*
 * Confirms a set of picking lists on the server in one request, with an optional staff user, and
 * returns the server's Either result unchanged.
 */
package no.evvilin.warehouse.screens.picking

import arrow.core.Either
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.sbServerRestConfirmPickingLists
import no.evvilin.warehouse.screens.staffpin.StaffPinUser

/**
 * A null staffUser is sent as a null staff ID instead of failing.
 */
suspend fun confirmPickingLists(
    sbAuthMachinery: SBAuthMachinery,
    pickingListIds: List<String>,
    staffUser: StaffPinUser?,
): Either<SbServerResponseError, Unit> {
    // Send request to confirm the given picking lists
    val result =
        sbServerRestConfirmPickingLists(
            sbAuthMachinery,
            pickingListIds,
            staffUser?.id,
        )
    return result
}
