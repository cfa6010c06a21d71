/*
 * Closes the back-confirm dialog first, then starts the unassign request through the given
 * callback.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.runtime.MutableState

fun hideBackConfirmDialog(
    showBackConfirmDialog: MutableState<Boolean>,
    submitUnassignRequest: () -> Unit,
) {
    showBackConfirmDialog.value = false
    submitUnassignRequest()
}
