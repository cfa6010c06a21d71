package no.evvilin.warehouse.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import no.evvilin.warehouse.R

/**
 * Top-level so the lambda is allocated once; stringResource still resolves the label at each
 * composition.
 */
private val rfidScannerTestButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.debug_test_rfid_scanner))
}

private val barcodeScannerTestButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.debug_test_barcode_scanner))
}
