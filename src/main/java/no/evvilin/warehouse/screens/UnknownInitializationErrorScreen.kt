package no.evvilin.warehouse.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import no.evvilin.warehouse.R

/**
 * One shared lambda instance; the label resolves at composition time.
 */
private val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.error_retry))
}
