/*
 * Draws a compact outlined button with a label and a trailing drop-down arrow, meant for opening a
 * filter. The caller owns the active flag and the click handler; the button only tints its fill
 * when active, and a themed preview shows the active look.
 */
package no.evvilin.warehouse.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.ui.theme.EvviLinTheme

@Composable
fun FilterButton(
    text: String,
    active: Boolean = false,
    onClick: () -> Unit
) {
    // The minimum width is lowered to 1.dp so the button shrinks to its content, and the height is
    // fixed at 32.dp; with 6.dp vertical padding, that leaves 20.dp for the row.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .defaultMinSize(minWidth = 1.dp)
            .height(32.dp),
        shape = RoundedCornerShape(6.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (active) Color(0xFFE8EEF9) else Color.Unspecified
        ),
        contentPadding = PaddingValues(2.dp, 6.dp)
    ) {
        // Horizontal padding is only 2.dp, so this spacer makes the left gap 14.dp.
        Spacer(modifier = Modifier.width(12.dp))
        Text(text)
        Spacer(modifier = Modifier.width(4.dp))
        // The arrow is decorative, so its null description leaves the label as the only spoken
        // text.
        Icon(
            Icons.Filled.ArrowDropDown,
            contentDescription = null
        )
    }
}

/**
 * Renders the active state, so the tinted fill is visible in the preview.
 */
@Preview
@Composable
private fun FilterButtonPreview() {
    EvviLinTheme {
        FilterButton(
            text = "Status",
            active = true,
            onClick = { }
        )
    }
}
