/*
 * Shows a staff PIN prompt and, once a staff member authenticates, confirms a placement order on
 * the server on the IO dispatcher, plus a simple alert for scan lookup failures. While the server
 * call runs, a loading overlay replaces the PIN dialog. On failure the dialog returns and the
 * caller gets a user-facing message; on success control passes to onConfirmed.
 */
package no.evvilin.warehouse.screens.placement

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.evvilin.warehouse.components.LoadingOverlay
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.toUserMessage
import no.evvilin.warehouse.screens.staffpin.StaffPinDialog

@Composable
fun ConfirmPlacementDialog(
    sbAuthMachinery: SBAuthMachinery,
    placementOrderId: String,
    onDismiss: () -> Unit,
    onConfirmed: () -> Unit,
    onError: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Chooses between the overlay and the PIN dialog; it stays true after success, so the overlay
    // remains until the caller removes this composable.
    var isConfirming by remember { mutableStateOf(false) }

    if (isConfirming) {
        LoadingOverlay()
    } else {
        StaffPinDialog(
            sbAuthMachinery = sbAuthMachinery,
            onSuccess = { user ->
                isConfirming = true
                scope.launch {
                    // The result of the blocking call comes back to the composition's scope, where
                    // the state update and the callbacks run.
                    withContext(Dispatchers.IO) {
                        sbServerRestConfirmPlacementOrder(sbAuthMachinery, placementOrderId, user.id)
                    }.onLeft { err ->
                        isConfirming = false
                        onError(err.toUserMessage(sbAuthMachinery.ctx))
                    }.onRight {
                        onConfirmed()
                    }
                }
            },
            onCancel = onDismiss,
        )
    }
}

@Composable
fun PlacementScanErrorDialog(message: String, onDismiss: () -> Unit) {
    // Tapping outside the dialog and pressing OK both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK") }
        },
        title = { Text("Not found") },
        text = { Text(message) },
    )
}
