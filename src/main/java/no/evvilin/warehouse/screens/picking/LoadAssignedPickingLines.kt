/*
 * Fetches the assigned picking list lines from the server and stores them in the picking screen
 * state, with both the entities and the extended data keyed by each line's entity ID.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.runtime.MutableState
import arrow.core.getOrElse
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.sbServerRestGetAssignedPickingListLines

suspend fun loadAssignedPickingLines(
    sbAuthMachinery: SBAuthMachinery,
    screenState: MutableState<PickingModeScreenState>,
) {
    val response =
        sbServerRestGetAssignedPickingListLines(sbAuthMachinery).getOrElse {
            // On a server error only the first constructor field is set to false, and the earlier
            // entities and extended data stay in place.
            screenState.value = screenState.value.copy(false)
            return
        }

    screenState.value =
        screenState.value.copy(
            false,
            entities =
                PickingModeEntities(
                    assignedPickingListLineById = response.associate { it.entity.id to it.entity },
                ),
            extendedData =
                PickingModeExtendedData(
                    response.associate { it.entity.id to it.extended },
                ),
        )
}
