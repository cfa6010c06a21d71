/*
 * Holds fixed composable lambdas for the inventory insight dialog's icons and its button and label
 * text. Each is created once, when the object initializes, so every use gets the same instance.
 * Each reads its localized text through stringResource, so it can only run inside a composition.
 */
package no.evvilin.warehouse.screens.inventory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no.evvilin.warehouse.R

internal object ComposableSingletonsInventoryInsightDialog {
    /**
     * The icon's content description reuses the dialog title string, so screen readers announce
     * this icon as the title.
     */
    internal val titleIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Info, stringResource(R.string.inventory_insight_title))
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, stringResource(R.string.inventory_insight_refresh))
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, stringResource(R.string.inventory_insight_close))
    }

    /**
     * The RowScope receiver lets this lambda fill a Material3 button's content slot;
     * listRetryButtonText below shows the same retry string.
     */
    internal val retryButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.inventory_insight_retry))
    }

    internal val allBinsText: @Composable () -> Unit = {
        Text(stringResource(R.string.inventory_insight_all_bins))
    }

    internal val listRetryButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.inventory_insight_retry))
    }

    internal val loadMoreButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.inventory_insight_load_more))
    }
}
