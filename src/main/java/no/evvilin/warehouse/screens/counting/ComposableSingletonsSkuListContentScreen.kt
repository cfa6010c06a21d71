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

/**
 * Kept as vals of an object, these lambdas are created once, so every use passes the same instance
 * and recomposition sees no changed argument.
 */
object ComposableSingletonsSkuListContentScreen {
    /**
     * The RowScope receiver lets this fill a Row-scoped slot; the text is looked up during
     * composition, so it follows the current locale.
     */
    val confirmEmptyBinText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.inventory_counting_confirm_empty_bin))
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.content_desc_back)) }

    // Sample content for an empty SKU list
    val skuListPreview: @Composable () -> Unit =
        {
            SkuListView(
                binCode = "A001-01-01-03",
                reference = "INV10006-01",
                binType = "SINGLE",
                emptyConfirmed = false,
                allowCount = true,
                allowEmpty = true,
                skuList = emptyList(),
                selectedSkuId = null,
                error = null,
                quantityText = "",
                listState = rememberLazyListState(),
                onBack = remember { {} },
                onSelectSku = remember { { _: String -> } },
                onQuantityChange = remember { { _: String -> } },
                onConfirmEmpty = remember { {} },
                onSubmitCount = remember { {} }
            )
        }
}
