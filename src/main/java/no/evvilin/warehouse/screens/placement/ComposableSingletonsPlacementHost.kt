/*
 * Provides the title and OK-button lambdas for two error dialogs, one for loading lines and one
 * for confirming. Each is held in a singleton object, so the same instance is passed on every
 * recomposition.
 */
package no.evvilin.warehouse.screens.placement

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no.evvilin.warehouse.R

/**
 * Cached composable lambdas for the error dialogs in PlacementHost.kt.
 */
internal object ComposableSingletonsPlacementHostKt {

    /**
     * Both OK lambdas show the same string resource but are separate instances.
     */
    val loadLinesErrorOkText: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.common_ok))
    }

    val loadLinesErrorTitle: @Composable (() -> Unit) = {
        Text(stringResource(R.string.placement_load_lines_error_title))
    }

    val confirmErrorOkText: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.common_ok))
    }

    val confirmErrorTitle: @Composable (() -> Unit) = {
        Text(stringResource(R.string.placement_confirm_error_title))
    }
}
