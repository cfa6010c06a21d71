/*
 * Stores the view mode as its enum name under one string key in a Preferences DataStore. A Flow
 * maps each stored snapshot back to an enum, and saving uses a suspending edit.
 */
package no.evvilin.warehouse.screens.placement

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Persists the user's choice between the "by bin" and "by product" item-list presentations.
private val Context.placementViewSettings by preferencesDataStore(name = "placement_view_settings")
private val viewModeKey = stringPreferencesKey("view_mode")

/**
 * A missing value or an unknown name, such as null or a renamed constant, falls back to BY_BIN.
 */
internal fun placementViewModeFromPreference(value: String?): PlacementViewMode =
    PlacementViewMode.entries.firstOrNull { it.name == value } ?: PlacementViewMode.BY_BIN

internal fun placementViewModeFlow(context: Context): Flow<PlacementViewMode> =
    context.placementViewSettings.data.map { prefs ->
        placementViewModeFromPreference(prefs[viewModeKey])
    }

internal suspend fun savePlacementViewMode(context: Context, mode: PlacementViewMode) {
    context.placementViewSettings.edit { it[viewModeKey] = mode.name }
}
