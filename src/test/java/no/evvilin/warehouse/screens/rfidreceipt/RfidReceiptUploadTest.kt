package no.evvilin.warehouse.screens.rfidreceipt

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import java.io.IOException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import no.evvilin.warehouse.homeless.RfidReaderSettings
import no.evvilin.warehouse.homeless.RfidTagRead
import no.evvilin.warehouse.homeless.SbServerResponseError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

internal class RecordingLog : RfidReadLogSink {
    val lines = mutableListOf<String>()
    override fun append(line: String) {
        lines += line
    }
    override suspend fun flush() {}
    override fun close() {}
}

private typealias PostResult = Either<SbServerResponseError, RfidScanSessionCall<RfidEpcBatchResponse>>

@OptIn(ExperimentalCoroutinesApi::class)
class RfidReceiptUploadTest {
    private val join = RfidScanSessionJoinInfo("s1", "INBOUND", "IO-1", null, "Main", "rs1", 0, 0, 0, 0)
    private val lines = RfidScanSessionLines("s1", "w1", "rs1", 1L, listOf(rfidLine("a", "7012345678901", quantity = 2)))
    private val offline: PostResult = SbServerResponseError.SbServerResponseErrorNetwork(IOException("down")).left()

    private fun answer(counted: Int, linesVersion: Long = 1L, readSetId: String = "rs1"): PostResult =
        RfidScanSessionCall.Ok(RfidEpcBatchResponse(readSetId, counted, counted, 0, 0, 0, mapOf("a" to counted), linesVersion)).right()

    private class Server(val results: MutableList<PostResult>, val lines: RfidScanSessionLines) {
        val posts = mutableListOf<Pair<Long, RfidEpcBatch>>()
        var fetches = 0
    }

    private fun TestScope.session(server: Server, log: RfidReadLogSink = RecordingLog()) = RfidReceiptSession(
        join, lines, RfidReaderSettings(),
        RfidReceiptSessionApi(
            { batch -> server.posts += testScheduler.currentTime to batch; server.results.removeAt(0) },
            { server.fetches++; RfidScanSessionCall.Ok(server.lines).right() },
        ),
        log, "app", "device", { testScheduler.currentTime }, backgroundScope,
    )

    @Test
    fun queueSendsBatchesOldestFirstAndPutsAFailedBatchBackAheadOfNewerReads() {
        val queue = RfidReadQueue("rs1")
        assertEquals(1_200, queue.add((1..1_200).map { "e$it" }))
        val first = queue.nextBatch()!!
        assertEquals(500, first.epcs.size)
        assertNull(queue.nextBatch())
        queue.add(listOf("new", "E1"))
        queue.onFailure()
        assertEquals(first.epcs, queue.nextBatch()!!.epcs)
        queue.onSuccess("rs1")
        assertEquals((501..1_000).map { "E$it" }, queue.nextBatch()!!.epcs)
        assertEquals(0, queue.add(listOf("e1")))
    }

    @Test
    fun queueSendsConfirmedEpcsAgainOnceTheReadSetChanges() {
        val queue = RfidReadQueue("rs1")
        queue.add(listOf("A", "B"))
        queue.nextBatch()
        queue.onSuccess("rs1")
        queue.requestProbe(listOf("A", "C"))
        assertEquals(RfidEpcBatch("rs1", listOf("A")), queue.nextBatch())
        queue.onFailure()
        assertEquals(0, queue.unsentCount)
        assertEquals(0, queue.add(listOf("A")))
        queue.onReadSet("rs2")
        assertEquals(2, queue.add(listOf("A", "B")))
        assertEquals(RfidEpcBatch("rs2", listOf("A", "B")), queue.nextBatch())
    }

    @Test
    fun sessionSendsItsOwnReadsAndTakesTheCountsFromTheAnswer() = runTest {
        val server = Server(mutableListOf(answer(1)), lines)
        val session = session(server)
        assertEquals(1, session.addRawReads(listOf(RfidTagRead(EPC_701234_A, -50), RfidTagRead(EPC_702000, -50))))
        runCurrent()
        assertEquals(listOf(RfidEpcBatch("rs1", listOf(EPC_701234_A))), server.posts.map { it.second })
        val state = session.state.value
        assertEquals(mapOf("a" to 1), state.skuCounts)
        assertEquals(0, state.unsentCount)
        assertEquals(2, state.rawReadCount)
    }

    @Test
    fun failedUploadsStayUnsentAndAreRetriedAfterGrowingWaits() = runTest {
        val server = Server(mutableListOf(offline, offline, answer(1)), lines)
        val session = session(server)
        session.addRawReads(listOf(RfidTagRead(EPC_701234_A, -50)))
        runCurrent()
        assertEquals(1, session.state.value.unsentCount)
        assertEquals(0L, session.state.value.offlineSinceMs)
        // New reads don't cut the wait short.
        session.addRawReads(listOf(RfidTagRead(EPC_701234_B, -50)))
        advanceTimeBy(10_000)
        assertEquals(listOf(0L, 1_000L, 3_000L), server.posts.map { it.first })
        assertEquals(listOf(EPC_701234_A, EPC_701234_B), server.posts.last().second.epcs)
        assertEquals(0, session.state.value.unsentCount)
        assertNull(session.state.value.offlineSinceMs)
    }

    @Test
    fun networkComingBackRetriesAtOnce() = runTest {
        val server = Server(mutableListOf(offline, answer(1)), lines)
        val session = session(server)
        session.onNetworkOnline(false)
        session.addRawReads(listOf(RfidTagRead(EPC_701234_A, -50)))
        advanceTimeBy(300)
        session.onNetworkOnline(true)
        runCurrent()
        assertEquals(listOf(0L, 300L), server.posts.map { it.first })
        assertEquals(0, session.state.value.unsentCount)
    }

    @Test
    fun aRefusalEndsTheSending() = runTest {
        val server = Server(mutableListOf(RfidScanSessionCall.Refused(RfidScanSessionRefusal.Ended).right()), lines)
        val session = session(server)
        session.addRawReads(listOf(RfidTagRead(EPC_701234_A, -50)))
        advanceTimeBy(60_000)
        assertEquals(RfidScanSessionRefusal.Ended, session.state.value.refusal)
        assertEquals(1, server.posts.size)
        assertEquals(0, server.fetches)
        assertNull(session.addRawReads(listOf(RfidTagRead(EPC_701234_B, -50))))
    }

    @Test
    fun newerLinesOnTheServerAreFetchedAndReplaceTheSessionsLines() = runTest {
        val newer = RfidScanSessionLines("s1", "w1", "rs1", 2L, listOf(rfidLine("a", "7012345678901", epcCount = 1), rfidLine("c", "7020005678901", epcCount = 4)))
        val server = Server(mutableListOf(answer(1, linesVersion = 2L)), newer)
        val session = session(server)
        session.addRawReads(listOf(RfidTagRead(EPC_701234_A, -50)))
        runCurrent()
        assertEquals(1, server.fetches)
        val state = session.state.value
        assertEquals(newer, state.lines)
        assertEquals(mapOf("a" to 1, "c" to 4), state.skuCounts)
        // The other company's tags now belong to the session, and the mask widens to both.
        assertEquals("301A", state.readMask)
        assertEquals(1, session.addRawReads(listOf(RfidTagRead(EPC_702000, -50))))
    }
}
