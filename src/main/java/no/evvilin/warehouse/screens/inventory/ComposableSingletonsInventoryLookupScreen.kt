/*
 * Keeps the lookup screen's search label and retry button text as single shared composable
 * lambdas, each resolving its string when composed; retry reuses the insight dialog's string.
 */
package no.evvilin.warehouse.screens.inventory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no.evvilin.warehouse.R

internal object ComposableSingletonsInventoryLookupScreen {
    internal val searchLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.inventory_lookup_search))
    }

    internal val retryButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.inventory_insight_retry))
    }
}
