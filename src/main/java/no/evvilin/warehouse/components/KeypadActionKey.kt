package no.evvilin.warehouse.components

import androidx.compose.ui.graphics.Color

/**
 * The key that NumericKeypad shows in its bottom-left slot.
 */
data class KeypadActionKey(
    val label: String,
    val enabled: Boolean = true,
    val containerColor: Color,
    val contentColor: Color,
    val onClick: () -> Unit,
)
