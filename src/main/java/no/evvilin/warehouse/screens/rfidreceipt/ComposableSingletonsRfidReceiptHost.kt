/*
 * Holds fixed icon and text lambdas for the RFID receipt host. As object properties, each lambda
 * is created once and reused on every recomposition. stringResource still reads the current
 * configuration each time the lambda composes.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no.evvilin.warehouse.R

/**
 * Shared composable content for the RFID receipt host screen.
 */
internal object ComposableSingletonsRfidReceiptHost {
    /**
     * The content description comes from a string resource, so screen readers announce localized
     * text for the settings icon.
     */
    val settingsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Settings,
          contentDescription = stringResource(R.string.rfid_receipt_settings_open))
    }

    val endUnsentTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.rfid_receipt_end_unsent_title))
    }

    /**
     * The RowScope receiver lets this and the next two lambdas serve directly as a Material3
     * button's content slot.
     */
    val endAnywayButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.rfid_receipt_end_anyway))
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_cancel))
    }

    val backToConnectButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.rfid_receipt_back_to_connect))
    }
}
