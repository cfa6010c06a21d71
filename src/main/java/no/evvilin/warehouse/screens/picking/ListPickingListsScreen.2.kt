package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItem

// Top bar action: bumps the refresh counter, or shows a spinner while loading.
@Composable
private fun RowScope.RefreshTopBarAction(
    refreshCount: MutableState<Int>,
    isLoading: MutableState<Boolean>
) {
    // Created once with no keys, so the lambda keeps the refreshCount object from the first
    // composition and stays stable across recompositions. Past Int.MAX_VALUE the counter wraps to
    // a negative number.
    val onRefresh = remember {
        { refreshCount.value += 1 }
    }

    // Reading the state during composition subscribes this action, so any change to the flag
    // recomposes it.
    val isRefreshing = readFlag(isLoading)
    // Disabled while loading, so repeated taps cannot bump the counter again until the flag is
    // cleared.
    IconButton(
        onClick = onRefresh,
        enabled = !isRefreshing
    ) {
        if (isRefreshing) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = stringResource(R.string.action_refresh_picking_lists)
            )
        }
    }
}

// Accessors for the screen's state holders.
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
/**
 * Writes go through the state object, so composables that read it recompose.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPickingLists(
    state: MutableState<List<PickingListAndPickingBatchQueryResponseItem>>
): List<PickingListAndPickingBatchQueryResponseItem> = state.value

private fun readFilterOptions(
    state: MutableState<PickingFilterOptions>
): PickingFilterOptions = state.value

private fun readSearchText(state: MutableState<String>): String = state.value

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCount(state: MutableState<Int>): Int = state.value
private fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFilterType(
    state: MutableState<PickingListFilterType>
): PickingListFilterType = state.value

private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
