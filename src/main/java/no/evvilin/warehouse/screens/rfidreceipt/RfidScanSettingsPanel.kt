package no.evvilin.warehouse.screens.rfidreceipt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.RFID_MAX_POWER_DBM
import no.evvilin.warehouse.homeless.RFID_MIN_POWER_DBM
import no.evvilin.warehouse.homeless.RfidReaderSettings

/**
 * The reader settings: power, sound and vibration, what the reader does with them right now
 * ([status], null outside a session), sharing this session's read log or the earlier ones, and
 * changing the reader. Every change goes out through [onUpdate] as a transform of the saved settings.
 */
@Composable
fun RfidScanSettingsPanel(
    settings: RfidReaderSettings,
    status: RfidReadingStatus?,
    earlierLogCount: Int,
    onUpdate: ((RfidReaderSettings) -> RfidReaderSettings) -> Unit,
    onShareSessionLog: () -> Unit,
    onShareEarlierLogs: () -> Unit,
    onChangeReader: () -> Unit,
    onClose: () -> Unit,
) {
    // The slider moves locally and saves on release; a saved change moves it too.
    var power by remember(settings.powerDbm) { mutableFloatStateOf(settings.powerDbm.toFloat()) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.rfid_receipt_settings_open)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.rfid_receipt_settings_power, power.roundToInt()))
                Slider(
                    value = power,
                    onValueChange = { power = it },
                    valueRange = RFID_MIN_POWER_DBM.toFloat()..RFID_MAX_POWER_DBM.toFloat(),
                    steps = RFID_MAX_POWER_DBM - RFID_MIN_POWER_DBM - 1,
                    onValueChangeFinished = { power.roundToInt().let { dbm -> onUpdate { it.copy(powerDbm = dbm) } } },
                )
                RfidSettingSwitch(stringResource(R.string.rfid_receipt_settings_sound), settings.soundOn) { on ->
                    onUpdate { it.copy(soundOn = on) }
                }
                RfidSettingSwitch(stringResource(R.string.rfid_receipt_settings_vibration), settings.vibrationOn) { on ->
                    onUpdate { it.copy(vibrationOn = on) }
                }
                TextButton(
                    onClick = { onUpdate { it.withReadingDefaults() } },
                    content = ComposableSingletonsRfidScanSettingsPanel.restoreDefaultsButtonText,
                )
                status?.let { RfidReadingStatusText(it) }
                OutlinedButton(
                    onClick = onShareSessionLog,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsRfidScanSettingsPanel.shareReadLogButtonText,
                )
                OutlinedButton(onClick = onShareEarlierLogs, modifier = Modifier.fillMaxWidth(), enabled = earlierLogCount > 0) {
                    Text(stringResource(R.string.rfid_receipt_settings_share_earlier_logs, earlierLogCount))
                }
                OutlinedButton(
                    onClick = onChangeReader,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsRfidScanSettingsPanel.changeReaderButtonText,
                )
            }
        },
        confirmButton = { TextButton(onClick = onClose, content = ComposableSingletonsRfidScanSettingsPanel.closeButtonText) },
    )
}

@Composable
private fun RfidSettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun RfidReadingStatusText(status: RfidReadingStatus) {
    Column {
        Text(stringResource(R.string.rfid_receipt_settings_reads, status.sessionReadCount), style = MaterialTheme.typography.bodySmall)
        status.signal?.let {
            Text(
                stringResource(R.string.rfid_receipt_settings_signal, it.strongestDbm, it.medianDbm, it.weakestDbm),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (status.maskUnavailable) {
            Text(
                stringResource(R.string.rfid_receipt_settings_mask_unavailable),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (status.powerRejected) {
            Text(
                stringResource(R.string.rfid_receipt_settings_power_rejected),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
