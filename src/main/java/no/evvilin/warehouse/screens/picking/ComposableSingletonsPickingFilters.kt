/*
 * Holds fixed composable lambdas that each show a single Text with a localized string from
 * R.string: a padded no-matches message and the labels for load more, retry, search and clear.
 * Their receiver types decide where each can be used. The LazyItemScope ones run inside a lazy
 * list item, the RowScope ones inside a row, and the search label takes no receiver.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.R

object ComposableSingletonsPickingFilters {
  /**
   * Shows the same text with the same 12 dp padding as the next lambda, but is held as a separate
   * value.
   */
  internal val lambda1245408452: @Composable LazyItemScope.() -> Unit = { 
          Text(text = stringResource(R.string.picking_no_matches), modifier = Modifier.padding(12.dp))
      }

  internal val lambda1332819303: @Composable LazyItemScope.() -> Unit = { 
        Text(text = stringResource(R.string.picking_no_matches), modifier = Modifier.padding(12.dp))
      }

  internal val lambda1408983087: @Composable RowScope.() -> Unit = { 
          Text(text = stringResource(R.string.common_load_more))
      }

  internal val lambdaNeg1267883492: @Composable RowScope.() -> Unit = { 
          Text(text = stringResource(R.string.common_retry))
      }

  /**
   * Unlike the other labels here, it takes no receiver, so it fits a slot that has neither a row
   * nor a list scope.
   */
  internal val lambdaNeg246587245: @Composable () -> Unit = { 
          Text(text = stringResource(R.string.common_search))
      }

  internal val lambdaNeg979132255: @Composable RowScope.() -> Unit = { 
          Text(text = stringResource(R.string.common_clear))
      }
}
