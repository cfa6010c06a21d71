package no.evvilin.warehouse.screens.placement

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import no.evvilin.warehouse.homeless.SBAppConfig
import no.evvilin.warehouse.homeless.SBAuthMachinery
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saving a typed quantity on the line list, and what stays when the save fails. */
@RunWith(RobolectricTestRunner::class)
class PlacementLineListControllerTest {
    private val sent = CopyOnWriteArrayList<String>()
    private var reply: Pair<Int, String> = 200 to "{}"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            sent += exchange.requestBody.readBytes().decodeToString()
            val bytes = reply.second.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.first, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private var parentPlaced = mapOf("l2" to BigDecimal("1"))
    private val controller = PlacementLineListController(
        sbAuthMachinery = SBAuthMachinery(
            ApplicationProvider.getApplicationContext<Application>(),
            SBAppConfig("http://127.0.0.1:${server.address.port}"),
            JWT.create().withClaim("sb_tenant", "t1")
                .withExpiresAt(Date(System.currentTimeMillis() + 3_600_000)).sign(Algorithm.none()),
        ),
        orderId = "po-1",
        mode = PlacementViewMode.BY_BIN,
        key = "A-1",
        scope = scope,
        scannerController = null,
    ).apply {
        lines = listOf(
            previewPlacementLine(id = "l1", skuNumber = "SKU-1", quantityToPlace = "5", proposedBinLocationName = "A-1"),
            previewPlacementLine(id = "l2", skuNumber = "SKU-2", quantityToPlace = "2", proposedBinLocationName = "A-1"),
        )
        placedQuantities = parentPlaced
        placedByUserId = "user-1"
        onPlacedChange = { update -> parentPlaced = update(parentPlaced) }
        invalidQuantityMessage = "Invalid quantity"
    }

    private fun settle() = runBlocking { scope.coroutineContext.job.children.toList().joinAll() }

    @After
    fun stop() = server.stop(0)

    @Test
    fun enteredQuantityIsSavedAndTheServersValueKept() {
        reply = 200 to """{"type":"success","responses":[{"type":"patch","entityType":"placement_order_line","entity":{"placedQuantity":"3"}}]}"""
        controller.selectLine("l1")
        controller.onEditQtyTextChange("4")
        controller.onEnter()
        settle()

        assertEquals(1, sent.size)
        assertEquals(BigDecimal("3"), controller.placedQuantities["l1"])
        assertEquals(mapOf("l2" to BigDecimal("1"), "l1" to BigDecimal("3")), parentPlaced)
        // Enter leaves the line and flashes it.
        assertNull(controller.state.selectedLineId)
        assertEquals("l1", controller.state.flashedLineId)
        assertFalse(controller.state.isSaving)
    }

    @Test
    fun failedSaveKeepsThePlacedQuantitiesAndTheTypedText() {
        reply = 422 to """{"type":"error","responses":[{"errorMessage":"More than ordered"}]}"""
        controller.selectLine("l2")
        // The line's placed quantity is the text to edit.
        assertEquals("1", controller.state.editQtyText)
        controller.onEditQtyTextChange("2")
        controller.onEnter()
        settle()

        assertEquals("More than ordered", controller.state.scanError)
        assertEquals("l2", controller.state.selectedLineId)
        assertEquals("2", controller.state.editQtyText)
        assertEquals(mapOf("l2" to BigDecimal("1")), controller.placedQuantities)
        assertEquals(mapOf("l2" to BigDecimal("1")), parentPlaced)
        assertNull(controller.state.flashedLineId)
    }

    @Test
    fun quantityOverTheLineOrUnchangedIsNotSent() {
        controller.selectLine("l1")
        controller.onEditQtyTextChange("6")
        controller.onEnter()
        // More than the line holds: Enter does not leave the line.
        assertEquals("Invalid quantity", controller.state.scanError)
        assertEquals("l1", controller.state.selectedLineId)

        controller.dismissScanError()
        controller.onEditQtyTextChange("")
        controller.selectLine("l2")
        // "1.0" is l2's placed 1 already.
        controller.onEditQtyTextChange("1.0")
        controller.onEnter()
        settle()
        assertEquals(emptyList<String>(), sent)
        assertEquals("l2", controller.state.flashedLineId)
    }
}
