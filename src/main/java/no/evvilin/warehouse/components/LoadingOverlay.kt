/*
 * Shows a modal dialog holding a centered, indeterminate circular progress spinner.
 */
package no.evvilin.warehouse.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.window.Dialog

@Composable
fun LoadingOverlay() {
    // The empty dismiss callback ignores back presses and outside taps, so the overlay stays until
    // callers stop composing it.
    Dialog(
        onDismissRequest = { },
        content = {
            Box(contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    )
}
