package no.evvilin.warehouse.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The app's look: Material 3 with its default light colours and type.
 */
@Composable
fun EvviLinTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
