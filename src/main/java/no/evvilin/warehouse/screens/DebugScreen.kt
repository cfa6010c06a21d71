/*
 * Shows a debug menu of two buttons stacked in a padded full-screen column, each navigating the
 * given NavController to a scanner test route. Button labels live in top-level lambdas and click
 * handlers are remembered per NavController, so recompositions pass the same instances rather than
 * new ones.
 */
package no.evvilin.warehouse.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import no.evvilin.warehouse.R
import no.evvilin.warehouse.Screen

/**
 * Defined once at top level so every recomposition passes the same content lambda to Button.
 */
private val rfidScannerTestButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.debug_test_rfid_scanner))
}

private val barcodeScannerTestButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.debug_test_barcode_scanner))
}

@Composable
fun DebugScreen(navController: NavController) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(16.dp),
    ) {
        // remember keyed on navController keeps one click lambda until a different controller is
        // passed in.
        Button(onClick = remember(navController) { { navController.navigate(Screen.RfidScannerTestBluetoothConnect.route) } }, content = rfidScannerTestButtonContent)

        Spacer(Modifier.height(16.dp))

        Button(onClick = remember(navController) { { navController.navigate(Screen.BarcodeScannerTest.route) } }, content = barcodeScannerTestButtonContent)
    }
}
