package no.evvilin.warehouse.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import no.evvilin.warehouse.R

/**
 * Top-level so each lambda is created once rather than on every recomposition; the text is still
 * resolved at composition, so it follows locale changes.
 */
private val logOutButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.about_log_out))
}

private val logOutConfirmButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.about_log_out))
}

private val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_cancel))
}

/**
 * No RowScope receiver here, because the title and body slots are not rows.
 */
private val logOutConfirmationTitleContent: @Composable () -> Unit = {
    Text(stringResource(R.string.about_log_out_confirmation_title))
}

private val logOutErrorTitleContent: @Composable () -> Unit = {
    Text(stringResource(R.string.about_log_out_error_title))
}

private val logOutErrorBodyContent: @Composable () -> Unit = {
    Text(stringResource(R.string.about_log_out_error_body))
}

private val okButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok))
}
