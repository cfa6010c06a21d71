/*
 * Holds composable content as lambdas in an object, so each val is built once and the same
 * instance is reused wherever it is read. It supplies the empty-bin confirmation label, a back
 * arrow whose content description comes from string resources, and a sample SkuListView state.
 * That sample shows an empty, confirmable bin with no visible lines, nothing selected or flashed,
 * empty quantity text and no-op callbacks. The callbacks are wrapped in remember so they keep the
 * same instances across recompositions.
 */
package no.evvilin.warehouse.screens.counting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import no.evvilin.warehouse.R

object ComposableSingletonsSkuListContentScreen {
    /**
     * The RowScope receiver means this label can only be invoked where a RowScope is in scope,
     * such as a Row-based content slot.
     */
    val confirmEmptyBinText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.inventory_counting_confirm_empty_bin))
    }

    val backIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.content_desc_back)) }

    // Sample content for an empty SKU list
    val skuListPreview: @Composable () -> Unit =
        {
            SkuListView(
                binName = "A001-01-01-03",
                taskNumber = "INV10006-01",
                skuPolicy = "SINGLE",
                recountMode = false,
                isEmptyBin = true,
                emptyBinConfirmable = true,
                visibleLines = emptyList(),
                flashedLineId = null,
                selectedLineId = null,
                editQtyText = "",
                listState = rememberLazyListState(),
                onBack = remember { {} },
                onSelectLine = remember { { _: String -> } },
                onEditQtyTextChange = remember { { _: String -> } },
                onEnter = remember { {} },
                onConfirmEmptyBin = remember { {} }
            )
        }
}
