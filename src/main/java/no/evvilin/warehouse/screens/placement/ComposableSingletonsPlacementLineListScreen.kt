/*
 * Holds a back-arrow icon lambda in a singleton object, so the screen reuses one instance instead
 * of building a new lambda on each recomposition.
 */
package no.evvilin.warehouse.screens.placement

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no.evvilin.warehouse.R

/**
 * Cached composable lambda for PlacementLineListScreen.kt.
 */
internal object ComposableSingletonsPlacementLineListScreenKt {

    /**
     * AutoMirrored flips the arrow in right-to-left layouts, and the content description labels it
     * for screen readers.
     */
    val backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_desc_back),
        )
    }
}
