package no.evvilin.warehouse.screens.rfidreceipt

import no.evvilin.warehouse.homeless.RfidTagRead
import org.junit.Assert.assertEquals
import org.junit.Test

class RfidSignalFilterTest {
    @Test
    fun dropsTagsWhoseMedianIsMoreThanTheMarginBelowTheStrongest() {
        val filter = RfidRelativeSignalFilter()
        val strong = RfidTagRead(EPC_701234_A, -45)
        val near = RfidTagRead(EPC_701234_B, -55)
        val weak = RfidTagRead(EPC_702000, -56)
        val noRssi = RfidTagRead("301AACCC8037754000000003", null)
        assertEquals(listOf(strong, near, noRssi), filter.keep(0, listOf(strong, near, weak, noRssi)))
    }

    @Test
    fun samplesOlderThanTheWindowNoLongerCount() {
        val filter = RfidRelativeSignalFilter()
        filter.keep(0, listOf(RfidTagRead(EPC_701234_A, -40)))
        val weak = RfidTagRead(EPC_702000, -70)
        assertEquals(emptyList<RfidTagRead>(), filter.keep(1_999, listOf(weak)))
        assertEquals(listOf(weak), filter.keep(2_000, listOf(weak)))
    }

    @Test
    fun signalWindowKeepsTheNewestSamples() {
        val window = RfidSignalWindow(3)
        window.add(listOf(-60, -61))
        window.add(listOf(-62, -63))
        assertEquals(listOf(-61, -62, -63), window.snapshot())
    }
}
