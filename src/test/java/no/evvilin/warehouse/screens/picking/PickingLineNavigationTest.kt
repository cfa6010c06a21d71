package no.evvilin.warehouse.screens.picking

import java.math.BigDecimal
import no.evvilin.warehouse.homeless.PickingListLineEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Which line the item screen moves to after a pick. */
class PickingLineNavigationTest {
    private fun line(id: String, picked: Int?) =
        PickingListLineEntity(id, "pl-1", null, null, null, "w1", BigDecimal.TEN, picked?.toBigDecimal(), BigDecimal.ZERO)

    private val order = listOf("l1", "l2", "l3")

    @Test
    fun movesToTheNextLineInOrderAndFromTheLastToTheFirstUnpicked() {
        val lines = listOf(line("l1", 1), line("l2", null), line("l3", 2)).associateBy { it.id }

        assertEquals("l2", nextPickingLineId("l1", order, lines))
        assertEquals("l2", nextPickingLineId("l3", order, lines))
    }

    @Test
    fun noNextLineOnceEveryLineIsPickedOrWhenTheLineIsUnknown() {
        val picked = order.associateWith { line(it, 1) }
        assertNull(nextPickingLineId("l1", order, picked))

        val open = order.associateWith { line(it, null) }
        assertNull(nextPickingLineId("gone", order, open))
    }
}
