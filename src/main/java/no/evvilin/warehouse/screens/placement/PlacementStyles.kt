/*
 * Module-internal, fully opaque ARGB constants for text, list backgrounds, row highlights and
 * table headers, so placement composables draw from one palette.
 */
package no.evvilin.warehouse.screens.placement

import androidx.compose.ui.graphics.Color

// Colors shared by the placement screens.
internal val PlacementSuccessGreen = Color(0xFF2E7D32)
internal val PlacementPrimaryText = Color(0xFF1F1F1F)
internal val PlacementSecondaryText = Color(0xFF9A9AA0)
internal val PlacementListBackgroundGray = Color(0xFFF2F3F5)
internal val PlacementRowHighlightGreen = Color(0xFFDFF6DD)
internal val PlacementTableHeaderBg = Color(0xFFE0E0E0)
