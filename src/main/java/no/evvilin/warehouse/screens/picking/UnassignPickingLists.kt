/*
 * Asks the server to unassign picking lists. It passes only the auth machinery, with no list IDs,
 * and returns the server's Either result unchanged.
 */
package no.evvilin.warehouse.screens.picking

import arrow.core.Either
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.sbServerRestUnassignPickingLists

suspend fun unassignPickingLists(sbAuthMachinery: SBAuthMachinery): Either<SbServerResponseError, Unit> {
    // Send a request to unassign the picking lists
    return sbServerRestUnassignPickingLists(sbAuthMachinery)
}
