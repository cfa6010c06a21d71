/*
 * Loads counting tasks filtered to STATUS_OPTIONS on the IO dispatcher and writes the outcome into
 * the shared screen state, clearing the loading flag on both success and failure.
 */
package no.evvilin.warehouse.screens.counting

import androidx.compose.runtime.MutableState

import arrow.core.Either

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.toUserMessage

/** Re-runs the task list query and stores the rows or the error message in [screenState]. */
internal class RefreshCountTasks(
    private val screenState: MutableState<InventoryCountTaskListScreenState>,
    private val machinery: SBAuthMachinery,
) {
    suspend fun run() {
        // Sets loading and drops any old error before the query, so the screen shows progress
        // rather than a stale message.
        screenState.value = screenState.value.copy(isLoading = true, errorMessage = null)
        val result =
            withContext(Dispatchers.IO) {
                sbServerRestInventoryCountTaskQueries(
                    machinery,
                    InventoryCountTaskQueryCriteria(status = STATUS_OPTIONS),
                )
            }
        // On success the rows are replaced. On failure the previous rows stay and a user-facing
        // message is stored.
        when (result) {
            is Either.Right ->
                screenState.value =
                    screenState.value.copy(
                        isLoading = false,
                        rows = result.value,
                    )

            is Either.Left ->
                screenState.value =
                    screenState.value.copy(
                        isLoading = false,
                        errorMessage = result.value.toUserMessage(machinery.ctx),
                    )
        }
    }
}
