/*
 * Shows a status string as a small white label on a blue rounded background, rewriting the text so
 * only its first character is uppercase; the preview renders it inside the app theme.
 */
package no.evvilin.warehouse.screens.placement

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.ui.theme.EvviLinTheme

/**
 * Lowercases the whole string, then uppercases just the first character, so "POSTED" becomes
 * "Posted"; an empty string stays empty.
 */
internal fun formatPlacementStatus(status: String): String =
    status.lowercase().replaceFirstChar { it.uppercase() }

@Composable
fun PlacementStatusPill(status: String, modifier: Modifier = Modifier) {
    Text(
        text = formatPlacementStatus(status),
        modifier = modifier
            .background(Color(0xFF7BA7D9), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Preview
@Composable
private fun PlacementStatusPillPreview() = EvviLinTheme { PlacementStatusPill("POSTED") }
