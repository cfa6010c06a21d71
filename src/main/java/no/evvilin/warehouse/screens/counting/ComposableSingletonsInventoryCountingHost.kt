/*
 * Holds two fixed composable text lambdas with localized strings. One is an OK label that runs in
 * a RowScope. The other, with no receiver, shows the title for a failed task load.
 */
package no.evvilin.warehouse.screens.counting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import no.evvilin.warehouse.R

internal object ComposableSingletonsInventoryCountingHost {
  internal val `lambda$-2010792560` : @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_ok))
  }

  internal val `lambda$40414999` : @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.inventory_counting_load_task_error_title))
  }
}
