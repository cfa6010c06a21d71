/*
 * Keeps the end and reconnect button labels for the RFID receipt scan screen as lambda instances
 * created once with the object.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no.evvilin.warehouse.R

/**
 * Shared composable content for the RFID receipt scan screen.
 */
internal object ComposableSingletonsRfidReceiptScanScreen {
    /**
     * The RowScope receiver matches a Material3 button's content slot.
     */
    val endButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.rfid_receipt_end))
    }

    val reconnectButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.rfid_receipt_reconnect))
    }
}
