package no.evvilin.warehouse.screens.placement

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import arrow.core.Either
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.LocalWarehouseSession
import no.evvilin.warehouse.R
import no.evvilin.warehouse.RegisterTopBarActions
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.toUserMessage

/**
 * The open placement orders, newest first, of the warehouse chosen with the top-bar filter (all
 * when none is chosen). The list loads on entry and again whenever [refreshTrigger] changes.
 */
@Composable
fun PlacementOrderListScreen(
    sbAuthMachinery: SBAuthMachinery,
    refreshTrigger: Int,
    onOrderClick: (PlacementOrderQueryResponseItem) -> Unit,
) {
    val warehouseSession = LocalWarehouseSession.current
    var state by remember { mutableStateOf(PlacementOrderListScreenState()) }

    LaunchedEffect(refreshTrigger) {
        state = state.copy(isLoading = true, errorMessage = null)
        state = when (
            val result = withContext(Dispatchers.IO) { sbServerRestPlacementOrderQueries(sbAuthMachinery) }
        ) {
            is Either.Right -> PlacementOrderListScreenState(isLoading = false, rows = result.value)
            // Rows loaded before stay listed under the error.
            is Either.Left -> state.copy(isLoading = false, errorMessage = result.value.toUserMessage(sbAuthMachinery.ctx))
        }
    }

    RegisterTopBarActions {
        ComposableSingletonsPlacementOrderListScreenKt.firstFilterButtonActions()
    }

    val selectedWarehouseId = warehouseSession.selectedWarehouseId
    Column(modifier = Modifier.fillMaxSize()) {
        if (state.isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        PlacementOrderListView(
            state.errorMessage,
            state.rows.filter { selectedWarehouseId == null || it.warehouseId == selectedWarehouseId },
            onOrderClick,
        )
    }
}

@Composable
fun PlacementOrderListView(
    errorMessage: String?,
    rows: List<PlacementOrderQueryResponseItem>,
    onClick: (PlacementOrderQueryResponseItem) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        if (errorMessage != null) {
            Text(
                text = errorMessage,
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(PlacementListBackgroundGray),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(rows, key = { it.id }) { row ->
                PlacementOrderListItem(row) { onClick(row) }
            }
        }
    }
}

@Composable
private fun PlacementOrderListItem(
    row: PlacementOrderQueryResponseItem,
    onClick: () -> Unit,
) {
    OutlinedCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.outlinedCardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "${stringResource(R.string.placement_label_placement_order)} ${row.placementOrderNumber}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                PlacementStatusPill(row.placementOrderStatus)
            }
            Text(
                text = listOfNotNull(row.warehouseName, row.zoneName).joinToString(" · "),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = "${row.createdDate} · ${row.createdBy}",
                style = MaterialTheme.typography.bodySmall,
                color = PlacementSecondaryText,
            )
            // A missing total or quantity shows as a dash.
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                PlacementStat(
                    label = stringResource(R.string.placement_col_qty_to_place),
                    value = row.quantityToPlace?.toPlainString() ?: "-",
                )
                PlacementStat(
                    label = stringResource(R.string.placement_col_placed_qty),
                    value = row.placedQuantity?.toPlainString() ?: "-",
                )
                row.totalRows?.let { totalRows ->
                    PlacementStat(
                        label = pluralStringResource(R.plurals.lines_label, totalRows.toInt()),
                        value = totalRows.toString(),
                    )
                }
            }
        }
    }
}
