/*
 * Keeps dialog labels as lambdas in a singleton object, so each caller reuses one instance across
 * recompositions.
 */
package no.evvilin.warehouse.screens.placement

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no.evvilin.warehouse.R

/**
 * Cached composable lambdas for PlacementDialogs.kt.
 */
internal object ComposableSingletonsPlacementDialogsKt {

    /**
     * The RowScope receiver matches a button's content slot, and the label text is looked up from
     * resources when it is composed.
     */
    val okButtonText: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.common_ok))
    }

    val scanErrorTitle: @Composable (() -> Unit) = {
        Text(stringResource(R.string.scan_error_title))
    }
}
