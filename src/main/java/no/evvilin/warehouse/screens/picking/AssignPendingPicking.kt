/*
 * Sends one pending zone assignment to the server and returns the server's result unchanged. The
 * assignment's transaction type picks either the picking-list endpoint or the picking-batch
 * endpoint, and its item ID and zone ID are passed through as they are. Left carries the server
 * error, and Right carries Unit on success.
 */
package no.evvilin.warehouse.screens.picking

import arrow.core.Either
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemType
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.sbServerRestAssignPickingBatchZone
import no.evvilin.warehouse.homeless.sbServerRestAssignPickingListZone

suspend fun assignPendingPicking(
    pendingAssignment: PendingPickingAssignment,
    sbAuthMachinery: SBAuthMachinery,
): Either<SbServerResponseError, Unit> {
    // Send request to assign list to zone ID
    val submitAssignmentResult =
        when (pendingAssignment.transactionType) {
            // This when is used as an expression with no else branch, so it must cover every item
            // type; adding a type to that enum breaks the build until a branch is added here.
            PickingListAndPickingBatchQueryResponseItemType.PICKING_LIST ->
                sbServerRestAssignPickingListZone(
                    sbAuthMachinery,
                    pendingAssignment.itemId,
                    pendingAssignment.zoneId,
                )

            PickingListAndPickingBatchQueryResponseItemType.PICKING_BATCH ->
                sbServerRestAssignPickingBatchZone(
                    sbAuthMachinery,
                    pendingAssignment.itemId,
                    pendingAssignment.zoneId,
                )
        }

    return submitAssignmentResult
}
