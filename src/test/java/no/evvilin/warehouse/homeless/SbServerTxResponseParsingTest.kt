package no.evvilin.warehouse.homeless

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SbServerTxResponseParsingTest {
    private fun line(id: String, picked: String) =
        """{"id":"$id","pickingListId":"pl","warehouseId":"w","quantityToPick":"5","pickedQuantity":"$picked","unitCost":"1"}"""

    @Test
    fun successKeepsPatchesAndDeletesAndYieldsThePickedLines() {
        val tx = parseSbServerTxResponseJson(
            """{"type":"success","responses":[
                {"type":"patch","entityType":"picking_list_line","entity":${line("a", "1")}},
                {"type":"delete","entityType":"picking_list_line","entityId":"b"},
                {"type":"patch","entityType":"picking_list","entity":{"id":"pl"}},
                {"type":"patch","entityType":"picking_list_line","entity":${line("a", "3")}},
                {"type":"patch","entityType":"picking_list_line","entity":${line("c", "not a number")}},
                {"type":"patch"},
                {"type":"unknown","entityType":"x"},
                "not an object"]}""",
        )
        tx as SbServerTxResponse.SbServerTxSuccessResponseSuccess
        assertEquals(listOf("patch", "delete", "patch", "patch", "patch"), tx.responses.map { it.type })
        val lines = sbServerTxResponseToPickingListLineEntities(tx)
        // The later patch of a wins; c, whose quantity does not parse, is dropped.
        assertEquals(setOf("a"), lines.keys)
        assertEquals(BigDecimal("3"), lines.getValue("a").pickedQuantity)
    }

    @Test
    fun errorsAndUnknownTypesBecomeErrorResponses() {
        val error = parseSbServerTxResponseJson("""{"type":"error","responses":[{"status":"error","errorType":"OVERPICK"}]}""")
        assertEquals(listOf(mapOf("status" to "error", "errorType" to "OVERPICK")), (error as SbServerTxResponse.SbServerTxSuccessResponseError).responses)
        assertTrue(sbServerTxResponseToPickingListLineEntities(error).isEmpty())

        val unknown = parseSbServerTxResponseJson("""{"responses":[]}""") as SbServerTxResponse.SbServerTxSuccessResponseError
        assertEquals("Unsupported tx response type: null", unknown.responses.single()["errorMessage"])
    }
}
