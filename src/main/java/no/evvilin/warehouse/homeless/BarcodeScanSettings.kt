/*
 * Keeps barcode scan settings in a Preferences DataStore and reads them back as a Flow. Each
 * emitted value turns raw preferences into BarcodeScanSettings. A missing mode becomes MANUAL, a
 * missing timeout becomes 400 ms, and the timeout is clamped to 0–2000 ms. snapSameSymbolTimeoutMs
 * rounds a value to 200 ms steps. Saving writes both fields exactly as given.
 */
package no.evvilin.warehouse.homeless

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

data class BarcodeScanSettings(
    val mode: BarcodeScanMode = BarcodeScanMode.DEFAULT,
    val sameSymbolTimeoutMs: Int = 400
)

/**
 * Declared once at top level, because the delegate must yield a single DataStore instance per file
 * name.
 */
private val Context.barcodeScanSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "barcode_scan_settings")

private val scanModeKey = stringPreferencesKey("scan_mode")
private val sameSymbolTimeoutMsKey = intPreferencesKey("same_symbol_timeout_ms")

const val SAME_SYMBOL_TIMEOUT_MIN_MS = 0
const val SAME_SYMBOL_TIMEOUT_MAX_MS = 2000
const val SAME_SYMBOL_TIMEOUT_STEP_MS = 200
const val DEFAULT_SAME_SYMBOL_TIMEOUT_MS = 400

/**
 * Null means the key was never written; for example, 5000 clamps to 2000.
 */
fun coerceSameSymbolTimeoutMs(value: Int?): Int {
	return (value ?: DEFAULT_SAME_SYMBOL_TIMEOUT_MS)
		.coerceIn(SAME_SYMBOL_TIMEOUT_MIN_MS, SAME_SYMBOL_TIMEOUT_MAX_MS)
}

fun snapSameSymbolTimeoutMs(rawMs: Int): Int {
	val clamped = rawMs.coerceIn(SAME_SYMBOL_TIMEOUT_MIN_MS, SAME_SYMBOL_TIMEOUT_MAX_MS)
	// For example, 500 / 200 = 2.5 rounds to 3 steps, giving 600; 1990 gives 9.95, which rounds to
	// 10 steps, giving 2000.
	val snappedSteps = (clamped / SAME_SYMBOL_TIMEOUT_STEP_MS.toDouble()).roundToInt()
	return (snappedSteps * SAME_SYMBOL_TIMEOUT_STEP_MS)
		.coerceAtMost(SAME_SYMBOL_TIMEOUT_MAX_MS)
}

fun barcodeScanSettingsFlow(context: Context): Flow<BarcodeScanSettings> {
	return context.barcodeScanSettingsDataStore.data
		.map { preferences ->
			BarcodeScanSettings(
				mode = BarcodeScanMode.fromPersistedValue(preferences[scanModeKey]),
				sameSymbolTimeoutMs = coerceSameSymbolTimeoutMs(preferences[sameSymbolTimeoutMsKey])
			)
		}
}

suspend fun saveBarcodeScanSettings(context: Context, settings: BarcodeScanSettings) {
	context.barcodeScanSettingsDataStore.edit { preferences ->
		preferences[scanModeKey] = settings.mode.persistedValue
		preferences[sameSymbolTimeoutMsKey] = settings.sameSymbolTimeoutMs
	}
}
