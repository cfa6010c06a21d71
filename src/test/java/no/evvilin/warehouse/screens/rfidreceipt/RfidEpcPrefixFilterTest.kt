package no.evvilin.warehouse.screens.rfidreceipt

import java.math.BigDecimal
import no.evvilin.warehouse.homeless.RfidTagRead
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// SGTIN-96 EPCs: company prefix 701234 (barcode 7012345678901) and 702000 (barcode 7020005678901).
internal const val EPC_701234_A = "301AACCC8037754000000001"
internal const val EPC_701234_B = "301AACCC8037754000000002"
internal const val EPC_702000 = "301AAD8C0037754000000001"

internal fun rfidLine(skuId: String, barcode: String?, quantity: Int = 1, epcCount: Int = 0) =
    RfidScanSessionLine(skuId, "N-$skuId", "Product $skuId", null, null, barcode, epcCount, BigDecimal(quantity))

class RfidEpcPrefixFilterTest {
    private val filter = RfidReadFilter(RfidReceiptEpcPrefixes.of(listOf(rfidLine("a", "7012345678901"), rfidLine("b", null))))

    @Test
    fun keepsOnlyEpcsThatCarryALinesCompanyPrefix() {
        assertTrue(filter.keep(RfidTagRead(EPC_701234_A, -50)))
        // The same EPC behind a PC word (6 words) and followed by the CRC.
        assertTrue(filter.keep(RfidTagRead("3000" + EPC_701234_A + "ABCD", -50)))
        assertFalse(filter.keep(RfidTagRead(EPC_702000, -50)))
        // Not the SGTIN-96 header.
        assertFalse(filter.keep(RfidTagRead("35" + EPC_701234_A.drop(2), -50)))
        assertFalse(filter.keep(RfidTagRead("not hex", -50)))
    }

    @Test
    fun maskIsTheLeadingBytesAllPrefixesShare() {
        assertEquals("301AACCC", filter.maskHex)
        val two = RfidReceiptEpcPrefixes.of(listOf(rfidLine("a", "7012345678901"), rfidLine("c", "7020005678901")))
        assertEquals("301A", two.maskHex)
        assertEquals("30", RfidReceiptEpcPrefixes.of(listOf(rfidLine("b", null), rfidLine("d", "123"))).maskHex)
    }
}
