/*
 * Holds reusable composable lambdas for the count task list screen: a filter button, a row-scoped
 * reset label, and three sample renderings. Each sample builds its own default
 * CountTaskFilterState and no-op callbacks, then hands fixed data to CountTaskListView or
 * CountTaskListItem. This shows the list with several tasks, with an error and no rows, and as a
 * single item. The lambdas share no state; each creates its values when it runs.
 */
package no.evvilin.warehouse.screens.counting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import no.evvilin.warehouse.R
import no.evvilin.warehouse.WarehouseFilterButton

internal object ComposableSingletonsInventoryCountTaskListScreen {
  /**
   * Shows WarehouseFilterButton with no arguments, so the button's own defaults decide its look
   * and behavior.
   */
  internal val `lambda$-945548771` : @Composable () -> Unit = @Composable {
    WarehouseFilterButton()
  }

  /**
   * Has a RowScope receiver, so it can only be used in a slot that supplies one; it shows the
   * localized reset-filters label.
   */
  internal val `lambda$-1527855828` : @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.filters_reset))
  }

  /**
   * Three tasks, one per status. T-2025-002 is PLANNED with an empty count name and 0 of 120
   * rows counted. T-2025-003 is CONFIRMED and finished, with 64 of 64 counted and 0 pending.
   */
  internal val `lambda$1440581815` : @Composable () -> Unit = @Composable {
    var state: CountTaskFilterState =
            CountTaskFilterState()

    // The first task passes only id, number and status, so all its other fields come from the
    // defaults of previewTaskQueryItem.
    var tasks: List<InventoryCountTaskQueryResponseItem> =
        listOf(
          previewTaskQueryItem(id = "task-1",
              taskNumber = "T-2025-001",
              status = "ONGOING"),
          previewTaskQueryItem(id = "task-2",
              taskNumber = "T-2025-002",
              status = "PLANNED",
              warehouseName = "Lakeside Store",
              countName = "",
              totalRows = 120L,
              countedRows = 0L,
              pendingRows = 120L),
          previewTaskQueryItem(id = "task-3",
              taskNumber = "T-2025-003",
              status = "CONFIRMED",
              totalRows = 64L,
              countedRows = 64L,
              pendingRows = 0L)
        )

    // Tapping a filter or a task here does nothing, because both handlers are empty.
    var updateFilter: Function1<CountTaskFilterType, Unit> = {}

    var selectCountTask: Function1<InventoryCountTaskQueryResponseItem, Unit> = {}

    CountTaskListView(
        activeFilters = state,
        errorMessage = null,
        rows = tasks,
        onFilterClicked = updateFilter,
        onOpenTask = selectCountTask
    )
  }

  /**
   * Shows the failure case: no rows and a fixed English message in place of the null error used
   * above.
   */
  internal val `lambda$-1380057317` : @Composable () -> Unit = @Composable {
    var state: CountTaskFilterState =
            CountTaskFilterState()

    var tasks: List<InventoryCountTaskQueryResponseItem> =
        emptyList()

    var updateFilter: Function1<CountTaskFilterType, Unit> = {}

    var selectCountTask: Function1<InventoryCountTaskQueryResponseItem, Unit> = {}

    CountTaskListView(
        activeFilters = state,
        errorMessage = "Could not load count tasks. Check your connection and try again.",
        rows = tasks,
        onFilterClicked = updateFilter,
        onOpenTask = selectCountTask
    )
  }

  /**
   * Renders one task row from previewTaskQueryItem with every default, plus an empty click
   * handler.
   */
  internal val `lambda$-957922434` : @Composable () -> Unit = @Composable {
    var countingTaskQueryResponseItem: InventoryCountTaskQueryResponseItem =
            previewTaskQueryItem()

    var onClick: Function0<Unit> = {}

    CountTaskListItem(row = countingTaskQueryResponseItem,
        onClick = onClick)
  }
}
