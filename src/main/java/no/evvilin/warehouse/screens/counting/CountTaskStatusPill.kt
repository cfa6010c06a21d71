package no.evvilin.warehouse.screens.counting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The task's status or progress as a small pill; "ONGOING" shows as "Ongoing".
 */
@Composable
fun CountTaskStatusPill(status: String, modifier: Modifier = Modifier) {
    Text(
        text = status.lowercase().replaceFirstChar { it.uppercase() },
        modifier = modifier
            .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.labelSmall,
    )
}
