/*
 * Composable screen that searches SKUs in the currently selected warehouse, either by typed text
 * or by a scanned barcode, lists the hits and opens an insight dialog for the one chosen. The text
 * field and the scanner only write query, barcode and retry state. A LaunchedEffect keyed on that
 * state runs the server search and fills matches, loading and error. Setting selectedSku, by a tap
 * or by a single barcode hit, shows the dialog and pauses the scanner until the dialog is
 * dismissed.
 */
package no.evvilin.warehouse.screens.inventory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import arrow.core.Either

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import no.evvilin.warehouse.R
import no.evvilin.warehouse.WarehouseFilterButton
import no.evvilin.warehouse.LocalWarehouseSession
import no.evvilin.warehouse.WarehouseOption
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.EvviLinBarcodeReader
import no.evvilin.warehouse.homeless.WarehouseSkuQueryResponseItem
import no.evvilin.warehouse.homeless.sbServerRestWarehouseSkuQueries
import no.evvilin.warehouse.homeless.toUserMessage
import no.evvilin.warehouse.screens.inventory.ComposableSingletonsInventoryLookupScreen.retryButtonText as inventoryLookupRetryLabel
import no.evvilin.warehouse.screens.inventory.ComposableSingletonsInventoryLookupScreen.searchLabel as inventoryLookupFieldLabel

@Composable
fun InventoryLookupScreen(
    auth: SBAuthMachinery,
    scanner: HoneywellBarcodeReaderController?
) {
    val wSession = LocalWarehouseSession.current
    val selectedWarehouse = wSession.selectedWarehouse
    var query by remember { mutableStateOf("") }
    var barcode by remember { mutableStateOf<String?>(null) }
    var matches by remember { mutableStateOf(emptyList<WarehouseSkuQueryResponseItem>()) }
    var selectedSku by remember { mutableStateOf<InventoryInsightContext?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A counter kept in the effect's keys: incrementing it reruns the search even when warehouse,
    // query and barcode are unchanged.
    var retry by remember { mutableStateOf(0) }
    val noMatchesText = stringResource(R.string.inventory_lookup_no_matches)

    // Any key change cancels the running effect and starts over, so each keystroke restarts the
    // 300 ms wait. Only input left unchanged that long reaches the server. Old matches and errors
    // are cleared first, so stale results never show for new input.
    LaunchedEffect(selectedWarehouse, query, barcode, retry) {
        matches = emptyList()
        loading = false
        error = null
        // With no warehouse, or blank text and no barcode, the screen stays empty and idle and no
        // request is sent.
        if (selectedWarehouse == null || (query.isBlank() && barcode == null)) return@LaunchedEffect
        // Debounce input before querying the server
        delay(300)
        loading = true
        error = null
        when (val result = withContext(Dispatchers.IO) {
            sbServerRestWarehouseSkuQueries(auth, selectedWarehouse.id, query, barcode)
        }) {
            is Either.Right -> {
                matches = result.value
                // An empty result is shown through the error slot, so the retry button also
                // appears when nothing matched.
                if (result.value.isEmpty()) error = noMatchesText
                // A scanned barcode with a single hit opens the insight dialog directly
                if (barcode != null && result.value.size == 1) {
                    selectedSku = InventoryInsightContext(selectedWarehouse.id, result.value.single().skuId)
                }
            }
            is Either.Left -> error = result.value.toUserMessage(auth.ctx)
        }
        loading = false
    }

    // rememberUpdatedState lets the reader's callback always reach the current state setters. A
    // scan fills both barcode and the visible query. retry++ makes scanning the same code twice
    // still search again.
    val currentOnScan = rememberUpdatedState { value: String ->
        barcode = value
        query = value
        retry++
    }
    // The scanner only listens while a warehouse is chosen and no dialog is open, so scans made
    // during the dialog cannot replace the search behind it.
    EvviLinBarcodeReader(
        controller = scanner,
        scannerEnabled = selectedWarehouse != null && selectedSku == null,
        onScan = { value, _ -> currentOnScan.value(value) }
    )

    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        WarehouseFilterButton()
        if (selectedWarehouse == null) Text(stringResource(R.string.inventory_lookup_select_warehouse))
        // Editing the text sets barcode to null, so the search becomes a plain text query.
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                barcode = null
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = selectedWarehouse != null,
            label = { inventoryLookupFieldLabel() },
            singleLine = true
        )
        Text(stringResource(R.string.inventory_lookup_scan_hint))
        if (loading) CircularProgressIndicator()
        error?.let {
            Text(it)
            TextButton(onClick = { retry++ }) { inventoryLookupRetryLabel() }
        }
        LazyColumn {
            // Rows are keyed by skuId, which assumes each skuId appears at most once in matches.
            items(matches, key = { it.skuId }) { item ->
                inventoryLookupItem(item, selectedWarehouse) { selectedSku = it }
            }
        }
    }

    // The dialog stays up while selectedSku is set. Dismissing it clears selectedSku, which turns
    // the scanner back on.
    selectedSku?.let { context ->
        InventoryInsightDialog(
            auth = auth,
            context = context,
            onDismiss = { selectedSku = null }
        )
    }
}

/**
 * One search hit: SKU number, then product name and barcode. Tapping it opens the insight of that
 * SKU in [warehouse].
 */
@Composable
private fun inventoryLookupItem(
    item: WarehouseSkuQueryResponseItem,
    warehouse: WarehouseOption?,
    onSelect: (InventoryInsightContext) -> Unit,
) {
    // The supporting line joins only the non-null values. For example, no product name and barcode
    // "123" gives just "123".
    ListItem(
        headlineContent = { Text(item.skuNumber) },
        supportingContent = { Text(listOfNotNull(item.productName, item.barcode).joinToString(" · ")) },
        modifier = Modifier.clickable(enabled = warehouse != null) {
            // The click is disabled without a warehouse, and the let guard also makes a click a
            // no-op in that case.
            warehouse?.let { onSelect(InventoryInsightContext(it.id, item.skuId)) }
        },
    )
}
