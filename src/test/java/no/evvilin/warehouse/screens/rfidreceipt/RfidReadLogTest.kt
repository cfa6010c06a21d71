package no.evvilin.warehouse.screens.rfidreceipt

import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import no.evvilin.warehouse.homeless.RfidReaderSettings
import no.evvilin.warehouse.homeless.RfidTagRead
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class RfidReadLogTest {
    private fun type(line: String) = JsonParser.parseString(line).asJsonObject.get("type").asString

    @Test
    fun recordsLeaveOutWhatIsUnknownAndKeepQuantitiesPlain() {
        val read = JsonParser.parseString(RfidReadLogRecords.read(5, RfidTagRead(EPC_701234_A, null, antenna = 2))).asJsonObject
        assertEquals(setOf("type", "t", "epc", "ant"), read.keySet())
        val lines = JsonParser.parseString(RfidReadLogRecords.lines(5, null, listOf(rfidLine("a", null, quantity = 100)))).asJsonObject
        assertFalse(lines.has("linesVersion"))
        assertEquals("100", lines.getAsJsonArray("lines")[0].asJsonObject.get("quantityToReceive").asString)
    }

    @Test
    fun sessionLogsItsHeaderThenEveryRawReadAndReaderEvent() = runTest {
        val log = RecordingLog()
        val join = RfidScanSessionJoinInfo("s1", "INBOUND", "IO-1", null, "Main", "rs1", 0, 0, 0, 0)
        val lines = RfidScanSessionLines("s1", "w1", "rs1", 1L, listOf(rfidLine("a", "7012345678901")))
        val api = RfidReceiptSessionApi({ error("offline") }, { error("offline") })
        val session = RfidReceiptSession(join, lines, RfidReaderSettings(), api, log, "app", "device", { 0L }, backgroundScope)
        session.setReadSettings(RfidReaderSettings())
        session.onReading(true)
        session.addRawReads(listOf(RfidTagRead(EPC_702000, -50)))
        session.setReadSettings(RfidReaderSettings(powerDbm = 20))
        assertEquals(listOf("session", "lines", "settings", "readSet", "trigger", "read", "settings"), log.lines.map(::type))
    }

    @Test
    fun logFileStopsWithOneMarkerAtItsSizeLimit() = runBlocking {
        val file = File(Files.createTempDirectory("rfidlog").toFile(), "s1.jsonl")
        val sink = RfidReadLogFile(file, maxBytes = 10, nowMs = { 7 })
        sink.append("12345")
        sink.append("67890")
        sink.append("x")
        sink.flush()
        sink.close()
        assertEquals(listOf("12345", RfidReadLogRecords.truncated(7)), file.readLines())
    }

    @Test
    fun pruningKeepsTheCurrentLogAndDropsOldOrSurplusOnes() {
        val day = 24 * 60 * 60 * 1000L
        val now = 100 * day
        val files = listOf(
            RfidReadLogFileInfo("current", now - 20 * day),
            RfidReadLogFileInfo("old", now - 15 * day),
            RfidReadLogFileInfo("newer", now - day),
            RfidReadLogFileInfo("older", now - 2 * day),
        )
        assertEquals(listOf("old", "older"), rfidReadLogsToDelete(files, now, "current", maxFiles = 2))
    }
}
