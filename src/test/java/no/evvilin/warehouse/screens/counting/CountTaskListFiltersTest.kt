package no.evvilin.warehouse.screens.counting

import no.evvilin.warehouse.WarehouseOption
import no.evvilin.warehouse.WarehouseSession
import org.junit.Assert.assertEquals
import org.junit.Test

class CountTaskListFiltersTest {
    private val oslo = WarehouseOption("wh-oslo", "Oslo", "ACTIVE", "NORMAL")
    private val bergen = WarehouseOption("wh-bergen", "Bergen", "ACTIVE", "NORMAL")
    private val session = WarehouseSession(warehouses = listOf(oslo, bergen), loaded = true)

    private fun row(id: String, warehouseId: String, status: String = "ONGOING", assignee: String = "u-1") =
        previewTaskQueryItem(id = id, status = status).copy(warehouseId = warehouseId, assignedUserId = assignee)

    private val rows = listOf(
        row("oslo-ongoing", "wh-oslo"),
        row("bergen-ongoing", "wh-bergen", assignee = "u-2"),
        row("oslo-planned", "wh-oslo", status = "PLANNED"),
        row("elsewhere", "wh-trondheim"),
    )

    private fun shown(session: WarehouseSession = this.session, filters: CountTaskFilterState = CountTaskFilterState()) =
        visibleCountTasks(rows, session, filters).map { it.id }

    @Test
    fun onlyTheSessionsWarehousesShowAndOnlyTheSelectedOneWhenChosen() {
        assertEquals(listOf("oslo-ongoing", "bergen-ongoing"), shown())
        assertEquals(listOf("bergen-ongoing"), shown(session.copy(selectedWarehouseId = "wh-bergen")))
        assertEquals(emptyList<String>(), shown(session.copy(loaded = false)))
    }

    @Test
    fun statusAndAssigneeFiltersCombineAndAnEmptySetTurnsOneOff() {
        assertEquals(listOf("oslo-ongoing", "oslo-planned"), shown(filters = CountTaskFilterState(selectedAssigneeIds = setOf("u-1"), selectedStatuses = emptySet())))
        assertEquals(listOf("oslo-planned"), shown(filters = CountTaskFilterState(selectedStatuses = setOf("PLANNED"))))
    }
}
