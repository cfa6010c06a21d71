package no.evvilin.warehouse.screens.counting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import no.evvilin.warehouse.R
import no.evvilin.warehouse.WarehouseFilterButton

/**
 * Each val is created once, when this object is first used, and the same lambda instance is shared
 * by every caller.
 */
internal object ComposableSingletonsInventoryCountTaskListScreen {
  internal val `lambda$-945548771` : @Composable () -> Unit = @Composable {
    WarehouseFilterButton()
  }

  /**
   * The RowScope receiver means this content can only be invoked inside a RowScope.
   */
  internal val `lambda$-1527855828` : @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.filters_reset))
  }

  /**
   * Three tasks, one per status. T-2025-002 is PLANNED with an empty itemGroupPlan and 0 of 120
   * sessions done. T-2025-003 is CONFIRMED and finished, with 64 of 64 done and 0 remaining.
   */
  internal val `lambda$1440581815` : @Composable () -> Unit = @Composable {
    var state: CountTaskFilterState =
            CountTaskFilterState()

    var tasks: List<InventoryCountTaskQueryResponseItem> =
        listOf(
          previewTaskQueryItem(id = "task-1",
              taskNumber = "T-2025-001",
              status = "ONGOING"),
          previewTaskQueryItem(id = "task-2",
              taskNumber = "T-2025-002",
              status = "PLANNED",
              companyLocationCommitmentName = "Lakeside Store",
              itemGroupPlan = "",
              plannedNumberOfCountings = 120L,
              countingSessionsDone = 0L,
              countingSessionsRemaining = 120L),
          previewTaskQueryItem(id = "task-3",
              taskNumber = "T-2025-003",
              status = "CONFIRMED",
              plannedNumberOfCountings = 64L,
              countingSessionsDone = 64L,
              countingSessionsRemaining = 0L)
        )

    // Both callbacks do nothing, so filter changes and task taps have no effect.
    var updateFilter: Function1<CountTaskFilterType, Unit> = {}

    var selectCountTask: Function1<InventoryCountTaskQueryResponseItem, Unit> = {}

    CountTaskListView(
        state = state,
        error = null,
        countTasks = tasks,
        updateFilter = updateFilter,
        onSelectCountTask = selectCountTask
    )
  }

  /**
   * This is the failure layout: no tasks plus a non-null error message.
   */
  internal val `lambda$-1380057317` : @Composable () -> Unit = @Composable {
    var state: CountTaskFilterState =
            CountTaskFilterState()

    var tasks: List<InventoryCountTaskQueryResponseItem> =
        emptyList()

    var updateFilter: Function1<CountTaskFilterType, Unit> = {}

    var selectCountTask: Function1<InventoryCountTaskQueryResponseItem, Unit> = {}

    CountTaskListView(
        state = state,
        error = "Could not load count tasks. Check your connection and try again.",
        countTasks = tasks,
        updateFilter = updateFilter,
        onSelectCountTask = selectCountTask
    )
  }

  /**
   * Uses the previewTaskQueryItem defaults for every field.
   */
  internal val `lambda$-957922434` : @Composable () -> Unit = @Composable {
    var countingTaskQueryResponseItem: InventoryCountTaskQueryResponseItem =
            previewTaskQueryItem()

    var onClick: Function0<Unit> = {}

    CountTaskListItem(countingTaskQueryResponseItem = countingTaskQueryResponseItem,
        onClick = onClick)
  }
}
