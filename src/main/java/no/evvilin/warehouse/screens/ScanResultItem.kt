package no.evvilin.warehouse.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One read tag: its EPC and how many times it was read.
 */
@Composable
fun ScanResultItem(result: RfidScannerTestDeviceScreenScanResult) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.LightGray)
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = result.epc, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        Text(text = result.numTimesScanned.toString(), style = MaterialTheme.typography.bodyLarge)
    }
}
