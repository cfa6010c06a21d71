package no.evvilin.warehouse.screens.counting

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.evvilin.warehouse.R
import no.evvilin.warehouse.components.LoadingOverlay
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.WarehouseSkuQueryResponseItem
import no.evvilin.warehouse.homeless.toUserMessage
import no.evvilin.warehouse.screens.staffpin.StaffPinDialog

/**
 * Confirms the count task [taskId] on behalf of the staff member whose PIN is entered, then calls
 * [onConfirmed]; a failed call hands its message to [onError].
 */
@Composable
fun ConfirmTaskDialog(
    sbAuthMachinery: SBAuthMachinery,
    taskId: String,
    onDismiss: () -> Unit,
    onConfirmed: () -> Unit,
    onError: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var isConfirming by remember { mutableStateOf(false) }

    // The overlay stands in for the PIN dialog while the request runs, so the task is confirmed once.
    if (isConfirming) {
        LoadingOverlay()
    } else {
        StaffPinDialog(
            sbAuthMachinery = sbAuthMachinery,
            onSuccess = { user ->
                isConfirming = true
                scope.launch {
                    withContext(Dispatchers.IO) {
                        sbServerRestConfirmInventoryCountTask(sbAuthMachinery, taskId, user.id)
                    }.fold(
                        { err ->
                            isConfirming = false
                            onError(err.toUserMessage(sbAuthMachinery.ctx))
                        },
                        { onConfirmed() },
                    )
                }
            },
            onCancel = onDismiss,
        )
    }
}

@Composable
fun ScanErrorDialog(message: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_ok)) } },
        text = { Text(message) },
    )
}

/**
 * Offers to add [sku], found by a scan but not on the count, to the bin [binName].
 */
@Composable
fun UnexpectedSkuDialog(
    sku: WarehouseSkuQueryResponseItem,
    binName: String,
    onAdd: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onAdd) { Text(stringResource(R.string.common_yes)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
        title = { Text(stringResource(R.string.inventory_counting_unexpected_sku_title, binName)) },
        text = { Text(listOfNotNull(sku.skuNumber, sku.productName).joinToString("\n")) },
    )
}
