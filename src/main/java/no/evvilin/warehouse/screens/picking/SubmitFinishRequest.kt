/*
 * Finishes picking by first setting the finishing flag and then confirming, in one IO-dispatched
 * server call, every picking list that has an assigned line. On an error it shows a short Toast
 * and clears the flag. On success it calls onFinish.
 */
package no.evvilin.warehouse.screens.picking

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import arrow.core.Either
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.toUserMessage
import no.evvilin.warehouse.screens.staffpin.StaffPinUser

suspend fun submitFinishRequest(
    screenState: MutableState<PickingModeScreenState>,
    isFinishing: MutableState<Boolean>,
    sbAuthMachinery: SBAuthMachinery,
    staffUser: StaffPinUser?,
    context: Context,
    onFinish: () -> Unit,
) {
    isFinishing.value = true

    // Several lines can belong to one list, so the IDs are deduplicated; for example, lines on
    // lists A, A and B send [A, B].
    val pickingListIds =
        screenState
            .value
            .entities
            .assignedPickingListLineById
            .values
            .map { it.pickingListId }
            .distinct()

    val confirmPickingListsResult =
        withContext(Dispatchers.IO) {
            confirmPickingLists(
                sbAuthMachinery = sbAuthMachinery,
                pickingListIds = pickingListIds,
                staffUser = staffUser,
            )
        }

    when (confirmPickingListsResult) {
        is Either.Left -> {
            Toast
                .makeText(
                    context,
                    confirmPickingListsResult.value.toUserMessage(sbAuthMachinery.ctx),
                    Toast.LENGTH_SHORT,
                )
                .show()
            // The flag is reset only after an error and stays true when onFinish runs.
            isFinishing.value = false
        }

        is Either.Right -> onFinish()
    }
}
