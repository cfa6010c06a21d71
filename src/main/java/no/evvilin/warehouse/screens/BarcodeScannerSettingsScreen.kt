/*
 * Shows a barcode-scanning settings section whose controls read stored settings from a flow and
 * write changes back through saveBarcodeScanSettings. Each change copies the current settings with
 * one field altered and saves it in a coroutine, so the controls update only when the flow emits
 * the saved value. The same-symbol timeout slider appears only in automatic mode. While dragging,
 * it keeps a local draft and saves once the drag ends.
 */
package no.evvilin.warehouse.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.BarcodeScanMode
import no.evvilin.warehouse.homeless.BarcodeScanSettings
import no.evvilin.warehouse.homeless.barcodeScanSettingsFlow
import no.evvilin.warehouse.homeless.saveBarcodeScanSettings
import no.evvilin.warehouse.homeless.snapSameSymbolTimeoutMs

@Composable
fun BarcodeScannerSettingsScreen() {

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the flow first emits, the default BarcodeScanSettings() is shown, so the first frame
    // may not match stored values.
    val settings by barcodeScanSettingsFlow(context).collectAsState(BarcodeScanSettings())

    // Saves the settings in the background; kept across recompositions
    val persist: (BarcodeScanSettings) -> Unit = remember(scope, context) {
        { newSettings ->
            scope.launch { saveBarcodeScanSettings(context, newSettings) }
        }
    }

    SettingsSection(stringResource(R.string.settings_section_barcode_scanning)) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ){
            Text(
                text = stringResource(R.string.settings_scan_mode_label),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge
            )
            // The checked state is derived from the stored mode, so the switch flips only after
            // the saved mode comes back through the flow.
            Switch(
                checked = settings.mode == BarcodeScanMode.AUTOMATIC,
                onCheckedChange = { isOn ->
                    persist(settings.copy(
                        mode = if (isOn) BarcodeScanMode.AUTOMATIC else BarcodeScanMode.MANUAL
                    ))
                }
            )
        }

        if (settings.mode == BarcodeScanMode.AUTOMATIC) {
            Spacer(Modifier.height(16.dp))

            // Keyed on the stored timeout, so the draft resets whenever a new saved value arrives,
            // while drag updates stay local.
            var sameSymbolMs by remember(settings.sameSymbolTimeoutMs) {
                mutableFloatStateOf(settings.sameSymbolTimeoutMs.toFloat())
            }
            val snapped = snapSameSymbolTimeoutMs(sameSymbolMs.toInt())
            // Formats the snapped value, not the raw slider float, with the device's first locale;
            // for example, 600 ms shows as 0.6, or 0,6 in locales with a comma decimal separator.
            val seconds = String.format(LocalConfiguration.current.locales[0], "%.1f", snapped / 1000.0)

            Text(
                text = "${stringResource(R.string.settings_same_symbol_timeout_label)}: " +
                        stringResource(R.string.settings_seconds_value, seconds),
                style = MaterialTheme.typography.bodyMedium
            )

            // With steps = 9, the 0..2000 range has 11 stops 200 ms apart: 0, 200, and so on up to
            // 2000.
            Slider(
                value = sameSymbolMs,
                onValueChange = { sameSymbolMs = it },
                valueRange = 0f..2000f,
                steps = 9,
                onValueChangeFinished = {
                    val snap = snapSameSymbolTimeoutMs(sameSymbolMs.toInt())
                    if (snap != settings.sameSymbolTimeoutMs) {
                        // Only saves when the snapped value differs, so ending a drag on the
                        // stored position triggers no write.
                        persist(settings.copy(sameSymbolTimeoutMs = snap))
                    }
                }
            )

        }
    }

}
