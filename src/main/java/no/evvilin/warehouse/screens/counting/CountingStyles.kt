/*
 * Declares fixed ARGB color constants visible only within this module; each has alpha FF, so all
 * are fully opaque.
 */
package no.evvilin.warehouse.screens.counting

import androidx.compose.ui.graphics.Color

// Counting UI palette (gold / success / neutrals).
internal val RecountGold = Color(0xFFB8860B)

internal val SuccessGreen = Color(0xFF2E7D32)

internal val RowHighlightGreen = Color(0xFFDFF6DD)

internal val TableHeaderBg = Color(0xFFE0E0E0)

internal val ListBackgroundGray = Color(0xFFF2F2F2)

internal val SecondaryText = Color(0xFF9A9AA0)
