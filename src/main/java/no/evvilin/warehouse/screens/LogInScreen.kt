package no.evvilin.warehouse.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import no.evvilin.warehouse.R

/**
 * Allocated once as top-level values, so the dialog buttons get the same lambda instance across
 * recompositions.
 */
private val demoModeOkButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.demo_mode_confirmation_ok))
}

private val demoModeCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.demo_mode_confirmation_cancel))
}

/**
 * Title and body take no RowScope receiver.
 */
private val demoModeConfirmationTitleContent: @Composable () -> Unit = {
    Text(stringResource(R.string.demo_mode_confirmation_title))
}

private val demoModeConfirmationBodyContent: @Composable () -> Unit = {
    Text(stringResource(R.string.demo_mode_confirmation_body))
}
