/*
 * Draws a numeric keypad with Jetpack Compose: four equal-height rows of three keys, holding
 * digits 1 to 9, then an optional caller-supplied action key, 0 and backspace. Digit keys go
 * through a wrapper that binds each key's label into the onDigit call, while action keys call
 * their own lambda directly. Both kinds end in the same square-cornered button, which takes an
 * equal weight share of its row. The master enabled flag gates every key, and each label sizes
 * itself from the measured button height.
 */
package no.evvilin.warehouse.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Digit keys need both enabled and digitsEnabled. Backspace also needs backspaceEnabled, so
 * turning digits off disables backspace too. The bottom-left key needs enabled and its own enabled
 * flag, and ignores digitsEnabled.
 */
@Composable
fun NumericKeypad(
    enabled: Boolean = true,
    backspaceEnabled: Boolean = true,
    digitsEnabled: Boolean = true,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    bottomLeftKey: KeypadActionKey? = null
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each row is fixed at 72dp and splits its width among the keys with 8dp gaps, so every
        // key in the grid ends up the same size.
        Row(
            modifier = Modifier.fillMaxWidth().height(72.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            CustomKeyboardButton("1", enabled && digitsEnabled, onDigit)
            CustomKeyboardButton("2", enabled && digitsEnabled, onDigit)
            CustomKeyboardButton("3", enabled && digitsEnabled, onDigit)
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(72.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            CustomKeyboardButton("4", enabled && digitsEnabled, onDigit)
            CustomKeyboardButton("5", enabled && digitsEnabled, onDigit)
            CustomKeyboardButton("6", enabled && digitsEnabled, onDigit)
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(72.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            CustomKeyboardButton("7", enabled && digitsEnabled, onDigit)
            CustomKeyboardButton("8", enabled && digitsEnabled, onDigit)
            CustomKeyboardButton("9", enabled && digitsEnabled, onDigit)
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(72.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With no bottom-left key, a spacer of the same weight fills that slot, which keeps 0
            // and backspace in the middle and right columns instead of letting them stretch across
            // the row.
            if (bottomLeftKey != null) {
                CustomKeyboardActionButton(
                    label = bottomLeftKey.label,
                    enabled = enabled && bottomLeftKey.enabled,
                    containerColor = bottomLeftKey.containerColor,
                    contentColor = bottomLeftKey.contentColor,
                    onClick = bottomLeftKey.onClick
                )
            } else {
                Spacer(modifier = Modifier.weight(1f).fillMaxHeight())
            }
            CustomKeyboardButton("0", enabled && digitsEnabled, onDigit)
            CustomKeyboardActionButton("⌫", enabled && digitsEnabled && backspaceEnabled, onClick = onBackspace)
        }
    }
}

@Composable
private fun RowScope.CustomKeyboardButton(
    value: String,
    enabled: Boolean = true,
    onClick: (String) -> Unit
) {
    // The label string is also what onDigit receives, so tapping the "7" key calls onDigit("7").
    CustomKeyboardActionButton(
        label = value,
        enabled = enabled,
        onClick = { onClick(value) }
    )
}

@Composable
private fun RowScope.CustomKeyboardActionButton(
    label: String,
    enabled: Boolean = true,
    containerColor: Color = Color.Unspecified,
    contentColor: Color = Color.Unspecified,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier.weight(1f).fillMaxHeight(),
        enabled = enabled,
        shape = RoundedCornerShape(0.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor
        )
    ) {
        // The font size is 45% of the height left for content inside the button, converted to sp
        // with the current density. For example, 56dp of inner height gives 25.2dp worth of sp.
        BoxWithConstraints {
            // Label text scales with the key height
            val density = LocalDensity.current
            val textSize = with(density) { (maxHeight * 0.45f).toSp() }
            Text(
                text = label,
                fontSize = textSize
            )
        }
    }
}
