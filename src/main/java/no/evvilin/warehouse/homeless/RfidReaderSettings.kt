/*
 * Stores RFID reader preferences in a Preferences DataStore and converts them to
 * RfidReaderSettings. Reads fill in defaults and clamp power through toRfidReaderSettings. Saves
 * run a transform on the current values inside one edit and write the result back through
 * putRfidReaderSettings.
 */
package no.evvilin.warehouse.homeless

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

data class RfidReaderSettings(
    val bleDeviceAddress: String? = null,
    val soundOn: Boolean = true,
    val vibrationOn: Boolean = true,
    val powerDbm: Int = 30
) {
    /**
     * Resets only transmit power to 30 dBm, keeping the device address, sound and vibration.
     */
    fun withReadingDefaults(): RfidReaderSettings = copy(powerDbm = 30)
}

/** Default transmit power for the RFID reader. */
const val RFID_DEFAULT_POWER_DBM = 30

/** Lowest transmit power stored for the RFID reader. */
const val RFID_MIN_POWER_DBM = 10

/** Highest transmit power stored for the RFID reader. */
const val RFID_MAX_POWER_DBM = 30

/**
 * The delegate keeps a single DataStore for this file name, as DataStore requires.
 */
private val Context.rfidReaderSettingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "rfid_reader_settings"
)

private val bleDeviceAddressKey = stringPreferencesKey("ble_device_address")
private val soundOnKey = booleanPreferencesKey("sound_on")
private val vibrationOnKey = booleanPreferencesKey("vibration_on")
private val powerDbmKey = intPreferencesKey("power_dbm")

/**
 * Missing keys fall back to defaults, and power is clamped to 10..30, so a stored 45 reads as 30
 * and a stored 5 reads as 10.
 */
internal fun Preferences.toRfidReaderSettings(): RfidReaderSettings = RfidReaderSettings(
    bleDeviceAddress = this[bleDeviceAddressKey],
    soundOn = this[soundOnKey] ?: true,
    vibrationOn = this[vibrationOnKey] ?: true,
    powerDbm = (this[powerDbmKey] ?: RFID_DEFAULT_POWER_DBM)
        .coerceIn(RFID_MIN_POWER_DBM, RFID_MAX_POWER_DBM)
)

internal fun MutablePreferences.putRfidReaderSettings(settings: RfidReaderSettings) {
    // Removing the key makes a null address read back as null instead of keeping the previous
    // device.
    if (settings.bleDeviceAddress == null) {
        remove(bleDeviceAddressKey)
    } else {
        this[bleDeviceAddressKey] = settings.bleDeviceAddress
    }

    this[soundOnKey] = settings.soundOn
    this[vibrationOnKey] = settings.vibrationOn
    // Power is written unclamped; the range is enforced only when it is read back.
    this[powerDbmKey] = settings.powerDbm
}

internal fun Context.rfidReaderSettingsFlow(): Flow<RfidReaderSettings> =
    rfidReaderSettingsDataStore.data.map { it.toRfidReaderSettings() }

internal suspend fun saveRfidReaderSettings(
    context: Context,
    transform: (RfidReaderSettings) -> RfidReaderSettings
) {
    // edit runs read, transform and write as one transaction, and the transform sees the
    // defaulted, clamped view of the stored values.
    context.rfidReaderSettingsDataStore.edit { preferences ->
        val current = preferences.toRfidReaderSettings()
        preferences.putRfidReaderSettings(transform(current))
    }
}
