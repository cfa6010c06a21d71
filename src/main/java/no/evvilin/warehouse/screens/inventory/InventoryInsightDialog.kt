/*
 * Shows a full-screen dialog with stock details for one item: the totals on hand, the bins holding
 * it, and a paged, filterable transaction history. InventoryInsightDialog owns all state and loads
 * each page through sbServerRestInventoryInsight on the IO dispatcher, keyed by the selected bin,
 * the page offset and a reload counter. It passes the result and callbacks down to
 * InventoryInsightContent, which draws a lazy list of a summary, bin cards, transaction cards and
 * a status row. Bin buttons in both the bin cards and the expanded transaction details call back
 * up to change the filter, which resets paging and triggers a new load.
 */
package no.evvilin.warehouse.screens.inventory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import arrow.core.Either

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.toUserMessage
import no.evvilin.warehouse.screens.inventory.ComposableSingletonsInventoryInsightDialog.closeIcon
import no.evvilin.warehouse.screens.inventory.ComposableSingletonsInventoryInsightDialog.listRetryButtonText as errorRetryLabel
import no.evvilin.warehouse.screens.inventory.ComposableSingletonsInventoryInsightDialog.loadMoreButtonText as loadMoreLabel
import no.evvilin.warehouse.screens.inventory.ComposableSingletonsInventoryInsightDialog.refreshIcon
import no.evvilin.warehouse.screens.inventory.ComposableSingletonsInventoryInsightDialog.retryButtonText as retryLabel

/**
 * Icon-only button that runs the caller's onClick; it holds no state of its own.
 */
@Composable
fun InventoryInfoButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(Icons.Outlined.Info, contentDescription = null)
    }
}

/**
 * Holds the dialog's paging and filter state and runs the fetch. While no response has arrived, it
 * shows a spinner or an error with a retry button; after that it hands everything to
 * InventoryInsightContent.
 */
@Composable
internal fun InventoryInsightDialog(
    auth: SBAuthMachinery,
    context: InventoryInsightContext,
    onDismiss: () -> Unit,
) {
    // Every state holder is keyed on context, so a different context starts over with no bin,
    // offset 0, no data and loading true.
    var loading by remember(context) { mutableStateOf(true) }
    var selectedBin by remember(context) { mutableStateOf<String?>(null) }
    var selectedBinName by remember(context) { mutableStateOf<String?>(null) }
    var offset by remember(context) { mutableStateOf(0) }
    var data by remember(context) { mutableStateOf<InventoryInsightResponse?>(null) }
    // The value of this counter has no meaning; each increment changes an effect key and forces a
    // refetch with unchanged parameters.
    var reloadToken by remember(context) { mutableStateOf(0) }
    var error by remember(context) { mutableStateOf<String?>(null) }

    // A change to any key cancels the running load and starts a new one, so at most one request's
    // result is applied. For example, switching bins while a page is loading discards that page.
    LaunchedEffect(context, selectedBin, offset, reloadToken) {
        loading = true
        error = null
        // The network call runs on Dispatchers.IO. The state writes around it happen back in the
        // effect's own context.
        when (val result = withContext(Dispatchers.IO) {
            sbServerRestInventoryInsight(auth, context, offset, selectedBin)
        }) {
            is Either.Right -> {
                val page = result.value
                // Offset 0 means a first page, which replaces everything. Any other offset is a
                // follow-up page: only its transactions are merged in, while bins, totals and
                // hasMore come from the new page.
                data = if (offset == 0) {
                    page
                } else {
                    // Later pages are appended, skipping transactions already shown.
                    val previous = data
                    // distinctBy keeps the first occurrence. With previous ids [a, b, c] and a
                    // page [c, d], the list becomes [a, b, c, d]. This also keeps the LazyColumn
                    // keys unique.
                    page.copy(
                        transactions = (previous?.transactions.orEmpty() + page.transactions)
                            .distinctBy { it.id },
                    )
                }
            }
            is Either.Left -> error = result.value.toUserMessage(auth.ctx)
        }
        // This runs after both outcomes, which re-enables the refresh, bin and retry controls.
        loading = false
    }

    // Turning off the platform default width lets the Surface below span the screen width minus
    // its 8 dp side padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .padding(horizontal = 8.dp),
            shape = MaterialTheme.shapes.large,
        ) {
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.inventory_insight_title),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // Both assignments are needed. Resetting the offset makes the result replace
                    // the list instead of appending to it. The counter bump refetches even when
                    // the offset is already 0 and would not change a key.
                    OutlinedIconButton(
                        onClick = { offset = 0; reloadToken += 1 },
                        enabled = !loading,
                    ) { refreshIcon() }
                    IconButton(onClick = onDismiss) { closeIcon() }
                }
                HorizontalDivider()

                // Data is null only before the first successful response for this context. Later
                // failures keep the content and show the error in the list's status row.
                if (data == null) {
                    Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                        if (loading) {
                            CircularProgressIndicator()
                        } else {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(error.orEmpty())
                                // This bumps only the counter, so the same offset and bin are
                                // requested again.
                                Button(onClick = { reloadToken += 1 }) { retryLabel() }
                            }
                        }
                    }
                } else {
                    InventoryInsightContent(
                        data = data!!,
                        contextBinId = context.binLocationId,
                        selectedBinId = selectedBin,
                        selectedBinName = selectedBinName,
                        loading = loading,
                        error = error,
                        onSelectBin = { binId, binName ->
                            if (!loading && binId != selectedBin) {
                                selectedBin = binId
                                selectedBinName = binName
                                offset = 0
                                // Clearing the transactions hides the other bin's history while
                                // the new one loads. Setting hasMore to false hides the load-more
                                // button until the new page says otherwise.
                                data = data?.copy(transactions = emptyList(), hasMore = false)
                            }
                        },
                        onRetry = { reloadToken += 1 },
                        onLoadMore = { offset = data!!.transactions.size },
                    )
                }
            }
        }
    }
}

/**
 * Stateless renderer: it only reads its parameters and reports bin choices, retries and load-more
 * requests through the callbacks.
 */
@Composable
internal fun InventoryInsightContent(
    data: InventoryInsightResponse,
    contextBinId: String? = null,
    selectedBinId: String? = null,
    selectedBinName: String? = null,
    loading: Boolean = false,
    error: String? = null,
    onSelectBin: (String?, String?) -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
) {
    // Fixed item keys, "bin:"-prefixed bin keys and transaction ids share one key space in this
    // list. A duplicate key would make the LazyColumn throw.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("inventory-insight"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item("summary") {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(data.skuNumber, style = MaterialTheme.typography.titleLarge)
                Text(data.productName)
                Text(data.warehouseName, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    stringResource(
                        R.string.inventory_insight_on_hand,
                        inventoryQuantity(data.quantityOnHand),
                        data.uomCode,
                    ),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(stringResource(R.string.inventory_insight_bins), style = MaterialTheme.typography.titleMedium)
                // The bin heading always shows; a placeholder line replaces the cards when no bin
                // holds stock.
                if (data.bins.isEmpty()) Text(stringResource(R.string.inventory_insight_empty_bins))
            }
        }
        items(data.bins, key = { "bin:${it.binLocationId}" }) { bin ->
            Surface(
                modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(bin.binLocationName, style = MaterialTheme.typography.titleMedium)
                    Text("${data.warehouseName} · ${bin.zoneName}", style = MaterialTheme.typography.bodySmall)
                    Text(inventoryQuantity(bin.quantityOnHand) + " " + data.uomCode)
                    // Disabled while loading and for the bin already filtered on, which matches
                    // the guard in the dialog's onSelectBin.
                    TextButton(
                        onClick = { onSelectBin(bin.binLocationId, bin.binLocationName) },
                        enabled = !loading && bin.binLocationId != selectedBinId,
                    ) { Text(stringResource(R.string.inventory_insight_bin_arg, bin.binLocationName)) }
                }
            }
        }
        item("history-heading") {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                HorizontalDivider()
                Text(stringResource(R.string.inventory_insight_transactions), modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)
                // Selecting "all bins" passes null for both id and name. It is marked selected
                // whenever no bin filter is set.
                FilterChip(
                    selected = selectedBinId == null,
                    onClick = { onSelectBin(null, null) },
                    label = { Text(stringResource(R.string.inventory_insight_all_bins)) },
                    enabled = !loading,
                )
                if (selectedBinId != null) {
                    Text(stringResource(R.string.inventory_insight_bin_history, selectedBinName.orEmpty()))
                    Text(
                        stringResource(R.string.inventory_insight_full_document),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The empty-history message is held back while loading or after an error, so it
                // does not flash during a fetch or contradict a failure.
                if (data.transactions.isEmpty() && !loading && error == null) {
                    Text(stringResource(R.string.inventory_insight_no_transactions))
                }
            }
        }
        items(data.transactions, key = { it.id }) { transaction ->
            InventoryTransactionCard(
                transaction = transaction,
                uom = data.uomCode,
                selectedBinId = selectedBinId,
                loading = loading,
                onSelectBin = onSelectBin,
            )
        }
        // An error takes priority over the load-more button. Load-more also stays hidden while
        // loading, which prevents a second request for the same offset.
        item("page-status") {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (loading) CircularProgressIndicator()
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                    Button(onClick = onRetry, enabled = !loading) { errorRetryLabel() }
                } else if (data.hasMore && !loading) {
                    Button(onClick = onLoadMore) { loadMoreLabel() }
                }
            }
        }
    }
}

/**
 * Shows one transaction with a header that toggles its movement details. Tapping a movement's bin
 * calls onSelectBin with that bin.
 */
@Composable
private fun InventoryTransactionCard(
    transaction: InventoryInsightTransaction,
    uom: String,
    selectedBinId: String?,
    loading: Boolean,
    onSelectBin: (String?, String?) -> Unit,
) {
    // Keyed on the transaction id, so the expanded flag follows the transaction's identity rather
    // than a position in the list.
    var expanded by remember(transaction.id) { mutableStateOf(false) }
    Surface(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .padding(vertical = 4.dp),
            ) {
                Text(transaction.transactionNumber, style = MaterialTheme.typography.titleMedium)
                Text(stringResource(transactionTypeLabel(transaction.transactionType)))
                // transactionTime is passed to Date as epoch milliseconds and formatted as a short
                // date and time in the default locale.
                Text(
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(Date(transaction.transactionTime)),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Placement orders and inventory moves show only quantityIn, under their own
                // wording.
                when (transaction.transactionType) {
                    "PLACEMENT_ORDER" -> Text(
                        stringResource(R.string.inventory_insight_placed, inventoryQuantity(transaction.quantityIn), uom),
                    )
                    "INVENTORY_MOVE" -> Text(
                        stringResource(R.string.inventory_insight_moved, inventoryQuantity(transaction.quantityIn), uom),
                    )
                    else -> {
                        // For every other type, an in line and an out line each appear only when
                        // positive, so a zero quantity prints nothing and both lines can appear
                        // together.
                        if (transaction.quantityIn.signum() > 0) Text("+${inventoryQuantity(transaction.quantityIn)} $uom")
                        if (transaction.quantityOut.signum() > 0) Text("\u2212${inventoryQuantity(transaction.quantityOut)} $uom")
                    }
                }
                Text(
                    stringResource(
                        if (expanded) R.string.inventory_insight_hide_details else R.string.inventory_insight_show_details,
                    ),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // The movement rows exist only while the card is expanded; collapsing removes them
            // from composition.
            if (expanded) {
                transaction.movements.forEach { movement ->
                    HorizontalDivider()
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Positive quantities get an explicit "+"; zero and negative values are
                        // printed as inventoryQuantity formats them.
                        Text(
                            "${if (movement.quantity.signum() > 0) "+" else ""}${inventoryQuantity(movement.quantity)} $uom",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // A movement without a bin id cannot be used as a filter, so it shows a
                        // label for an unknown bin instead of a button.
                        if (movement.binLocationId != null) {
                            TextButton(
                                onClick = { onSelectBin(movement.binLocationId, movement.binLocationName) },
                                enabled = !loading && movement.binLocationId != selectedBinId,
                            ) { Text(movement.binLocationName.orEmpty()) }
                            Text(
                                movement.zoneName.orEmpty(),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            Text(
                                stringResource(R.string.inventory_insight_unknown_bin),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        movement.transactionBy?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps a transaction type code to its string resource. Any code not listed, such as an empty
 * string or a new type, falls through to the sales-order label.
 */
private fun transactionTypeLabel(type: String): Int = when (type) {
    "GENESIS" -> R.string.inventory_insight_type_genesis
    "INVENTORY_COUNTING" -> R.string.inventory_insight_type_inventory_counting
    "INVENTORY_ADJUSTMENT" -> R.string.inventory_insight_type_inventory_adjustment
    "PICKING_LIST" -> R.string.inventory_insight_type_picking_list
    "RETAIL_SALE" -> R.string.inventory_insight_type_retail_sale
    "RETAIL_RETURN" -> R.string.inventory_insight_type_retail_return
    "SERVICE_WORK_ORDER" -> R.string.inventory_insight_type_service_work_order
    "PURCHASE_ORDER_RECEIPT" -> R.string.inventory_insight_type_purchase_order_receipt
    "RETURN_ORDER_RECEIPT" -> R.string.inventory_insight_type_return_order_receipt
    "PLACEMENT_ORDER" -> R.string.inventory_insight_type_placement_order
    "RETURN_ORDER" -> R.string.inventory_insight_type_return_order
    "INVENTORY_MOVE" -> R.string.inventory_insight_type_inventory_move
    else -> R.string.inventory_insight_type_sales_order
}
