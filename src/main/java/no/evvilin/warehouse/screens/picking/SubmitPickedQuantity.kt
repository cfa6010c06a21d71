/*
 * Submits the picked quantity of one picking list line to the server on the IO dispatcher and
 * branches on the Either result. On success, the returned entities are merged into the shared
 * screen state, then the next line id is derived from the sorted ids and that state and passed to
 * the callback. On failure, a short toast shows the error message.
 */
package no.evvilin.warehouse.screens.picking

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import arrow.core.Either
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.homeless.PickingListLineEntity
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.sbServerRestPerformPickingOfPickingListLine
import no.evvilin.warehouse.homeless.toUserMessage
import no.evvilin.warehouse.screens.staffpin.StaffPinUser

suspend fun submitPickedQuantity(
    isSubmittingQuantityPicked: MutableState<Boolean>,
    machinery: SBAuthMachinery,
    entity: PickingListLineEntity,
    user: StaffPinUser?,
    pickedQuantity: MutableState<Int?>,
    context: Context,
    screenState: MutableState<PickingModeScreenState>,
    sortedPickingListLineIds: List<String>,
    onMoveToNextLine: (String?) -> Unit,
) {
    // Set before the request; only the failure branch below resets it.
    isSubmittingQuantityPicked.value = true

    // pickedQuantity must hold a value here, as the !! throws otherwise.
    val response = withContext(Dispatchers.IO) {
        sbServerRestPerformPickingOfPickingListLine(
            machinery,
            entity.id,
            pickedQuantity.value!!.toBigDecimal(),
            user?.id,
        )
    }

    when (response) {
        is Either.Right -> {
            val txResponse = response.value
            screenState.value =
                screenState.value.mergeEntities(
                    txResponse.toPickingModeEntitiesUpdate(),
                )

            // Runs after the merge, so it sees the updated assigned lines.
            val nextPickingLineId = nextPickingLineId(
                entity.id,
                sortedPickingListLineIds,
                screenState.value.entities.assignedPickingListLineById,
            )

            onMoveToNextLine(nextPickingLineId)
        }

        is Either.Left -> {
            val errorResponse = response.value
            Toast.makeText(
                context,
                errorResponse.toUserMessage(
                    machinery.ctx,
                ),
                Toast.LENGTH_SHORT,
            )
                .show()

            isSubmittingQuantityPicked.value = false
        }
    }
}
