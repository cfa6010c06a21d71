/*
 * Keeps the RFID scan settings panel's button labels as lambda instances created once with the
 * object. Each label reads its string resource when composed, so it follows the current locale.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no.evvilin.warehouse.R

/**
 * Shared composable content for the RFID scan settings panel.
 */
internal object ComposableSingletonsRfidScanSettingsPanel {
    /**
     * All four labels take RowScope, so they fit a Material3 button content slot directly.
     */
    val restoreDefaultsButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.rfid_receipt_settings_restore_defaults))
    }

    val changeReaderButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.rfid_receipt_change_reader))
    }

    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.rfid_receipt_settings_close))
    }

    val shareReadLogButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.rfid_receipt_settings_read_log_share))
    }
}
