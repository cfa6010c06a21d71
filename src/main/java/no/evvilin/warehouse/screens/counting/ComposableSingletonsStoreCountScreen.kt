/*
 * Holds two composable lambdas as single object-level instances: a back arrow with a content
 * description read from string resources, and the task confirmation label.
 */
package no.evvilin.warehouse.screens.counting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no.evvilin.warehouse.R

object ComposableSingletonsStoreCountScreen {
    val backIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_desc_back)) }

    /**
     * The RowScope receiver limits this label to slots that provide a RowScope.
     */
    val confirmTaskText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.inventory_counting_confirm_task))
        }

}
