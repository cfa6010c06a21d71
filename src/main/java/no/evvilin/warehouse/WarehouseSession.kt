/*
 * Keeps one warehouse selection per tenant and hands it to the composable tree through
 * LocalWarehouseSession. WarehouseSessionProvider loads the warehouse options and the stored
 * selection, and blocks the screen with a dialog until loading succeeds. When the loaded session
 * is not ready, it forces a choice through WarehouseSelectionSheet, and it writes every later
 * selection back to storage. Descendants change the session only through its select callback,
 * which replaces the provider's state and so triggers both recomposition and the save effect.
 */
package no.evvilin.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import arrow.core.Either
import java.io.IOException
import no.evvilin.warehouse.components.FilterButton
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.toUserMessage

data class WarehouseSession(
    val warehouses: List<WarehouseOption> = emptyList(),
    val selectedWarehouseId: String? = null,
    val loaded: Boolean = false,
    val select: (String?) -> Unit = {},
) {
    // Null when nothing is selected or the selected id is not among the loaded warehouses.
    val selectedWarehouse: WarehouseOption?
        get() = warehouses.firstOrNull { it.id == selectedWarehouseId }

    /** True once the list was loaded and the selection, if any, is part of it. */
    val ready: Boolean
        get() = loaded && (selectedWarehouseId == null || selectedWarehouse != null)
}

/**
 * The default is a plain WarehouseSession(), which is what code sees when it reads this outside a
 * provider. Because the local is static, providing a new value recomposes the whole content
 * subtree, not just the readers.
 */
val LocalWarehouseSession = staticCompositionLocalOf { WarehouseSession() }

@Composable
fun WarehouseSessionProvider(
    auth: SBAuthMachinery,
    tenantId: String?,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Keying every remembered state on tenantId discards the session, errors and retry counters
    // when the tenant changes, so no selection carries over to another tenant.
    var session by remember(tenantId) { mutableStateOf(WarehouseSession()) }
    var error by remember(tenantId) { mutableStateOf<String?>(null) }
    // Incrementing this counter is the only way to rerun the load effect, because the counter is
    // one of that effect's keys.
    var retry by remember(tenantId) { mutableStateOf(0) }
    var saveRetry by remember(tenantId) { mutableStateOf(0) }
    var saveError by remember(tenantId) { mutableStateOf<String?>(null) }

    // With no tenant nothing is loaded, and the blocking dialog below is also skipped.
    LaunchedEffect(tenantId, retry) {
        if (tenantId == null) return@LaunchedEffect
        // Clearing the error first makes the dialog switch back from the message to the spinner
        // while a retry runs.
        error = null
        try {
            val stored = readWarehouseId(context, tenantId, auth.warehouseId)
            when (val loaded = loadWarehouseOptions(auth)) {
                is Either.Right -> session = WarehouseSession(loaded.value, stored, loaded = true)
                is Either.Left -> error = loaded.value.toUserMessage(auth.ctx)
            }
        } catch (e: IOException) {
            // Covers IOException from either the stored-id read or the options load. A failure
            // from the options load that arrives as Either.Left is turned into a message by
            // toUserMessage instead.
            error = e.localizedMessage ?: e.toString()
        }
    }

    // Reruns whenever the selection, the loaded flag or the save retry counter changes, so each
    // selection made through select is persisted.
    LaunchedEffect(tenantId, session.loaded, session.selectedWarehouseId, saveRetry) {
        // Nothing is written until the session is ready, so the empty default session never
        // overwrites the stored id.
        if (tenantId == null || !session.ready) return@LaunchedEffect
        try {
            writeWarehouseId(context, tenantId, session.selectedWarehouseId)
            saveError = null
        } catch (e: IOException) {
            saveError = e.localizedMessage ?: e.toString()
        }
    }

    // The select lambda reads the current session when it is called, not the one captured here. A
    // new observed value is built on every recomposition.
    val observed = session.copy(select = { session = session.copy(selectedWarehouseId = it) })
    CompositionLocalProvider(LocalWarehouseSession provides observed) {
        content()
        // This dialog cannot be dismissed because onDismissRequest does nothing. A retry button
        // appears only after an error; before that the body shows a spinner.
        if (tenantId != null && !session.loaded) {
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    if (error != null) {
                        TextButton(onClick = { retry++ }) { Text(stringResource(R.string.warehouse_retry)) }
                    }
                },
                title = { Text(stringResource(R.string.warehouse_loading)) },
                text = {
                    error
                        ?.let { Text(it) }
                        ?: CircularProgressIndicator()
                },
            )
        } else if (session.loaded && !session.ready) {
            // Forced selection: dismissing does nothing and swiping the sheet away is blocked. The
            // sheet stays until session.ready becomes true.
            WarehouseSelectionSheet(
                onDismiss = {},
                unavailableSelection = true,
            )
        }
        // Shown until a save succeeds. Retry bumps saveRetry, which reruns the save effect, and a
        // successful write clears saveError.
        saveError?.let {
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(onClick = { saveRetry++ }) {
                        Text(stringResource(R.string.warehouse_retry))
                    }
                },
                title = { Text(stringResource(R.string.warehouse_save_failed)) },
                text = { Text(it) },
            )
        }
    }
}

@Composable
fun WarehouseFilterButton() {
    val session = LocalWarehouseSession.current
    var open by remember { mutableStateOf(false) }
    // The label falls back to the all-warehouses text when no warehouse is selected. The button
    // counts as active only when a specific id is chosen.
    FilterButton(
        text = session.selectedWarehouse?.name ?: stringResource(R.string.warehouse_all),
        active = session.selectedWarehouseId != null,
        onClick = { open = true },
    )
    if (open) {
        WarehouseSelectionSheet(
            onDismiss = { open = false },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WarehouseSelectionSheet(
    onDismiss: () -> Unit,
    unavailableSelection: Boolean = false,
) {
    val session = LocalWarehouseSession.current
    // skipPartiallyExpanded opens the sheet fully in one step.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            // While the selection is unavailable the sheet cannot be swiped away.
            confirmValueChange = { !unavailableSelection || it != SheetValue.Hidden },
        ),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.placement_filter_warehouse))
            if (unavailableSelection) {
                Text(
                    stringResource(R.string.warehouse_unavailable),
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            }
            LazyColumn {
                // The first row selects null, meaning all warehouses, and it is marked when no id
                // is set.
                item {
                    WarehouseSelectionRow(
                        label = stringResource(R.string.warehouse_all),
                        selected = session.selectedWarehouseId == null,
                        onSelect = {
                            session.select(null)
                            onDismiss()
                        },
                    )
                }
                // LazyColumn keys must be unique, so two warehouses with the same id would break
                // this list.
                items(session.warehouses, key = { it.id }) { warehouse ->
                    WarehouseSelectionRow(
                        label = warehouse.name,
                        selected = session.selectedWarehouseId == warehouse.id,
                        onSelect = {
                            session.select(warehouse.id)
                            onDismiss()
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun WarehouseSelectionRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    // Both the whole row and the radio button call onSelect, so tapping either one selects the
    // row.
    Row(Modifier.fillMaxWidth().clickable(onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label)
    }
}
