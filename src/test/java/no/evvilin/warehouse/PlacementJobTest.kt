package no.evvilin.warehouse

import kotlinx.coroutines.runBlocking
import no.evvilin.warehouse.screens.placement.sbServerRestConfirmPlacementOrder
import no.evvilin.warehouse.screens.placement.sbServerRestPlacementOrderQueries
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Placement from the start, against the stand-in server's seed: PO-501 in Oslo, PO-502 in Bergen. */
@RunWith(RobolectricTestRunner::class)
class PlacementJobTest {
    val server = SbServerRule()
    val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /** The warehouse and view choices are kept on the device, and so from one test to the next: each test picks its own. */
    private fun openOrder(warehouse: String, number: String, mode: String): AppDriver {
        val app = AppDriver(compose)
        app.await("Ready for boarding", 60.0)
        server.server.board("NORD-LAGER-1001", null)
        app.await("Picking lists", 60.0)
        app.press("EvviLin")
        app.press("Placement")
        app.await("lager", 60.0)
        app.press(app.screen().first { it == "[Oslo sentrallager]" || it == "[Bergen lager]" }.trim('[', ']'))
        app.press(warehouse)
        app.press("Placement order $number")
        app.pin()
        app.press(mode)
        return app
    }

    /** Opens a line by its two scans (bin or product, then the other), types its quantity and saves. */
    private fun place(app: AppDriver, first: String, second: String, quantity: String) {
        app.scan(first)
        app.await("to place", 60.0)
        app.scan(second)
        app.await("{", 60.0)
        app.type(quantity)
        app.press("✓")
        // Back once the save has answered and the keypad has gone.
        for (i in 1..600) if ("[✓]" in app.screen()) app.settle(0.1) else break
        app.back()
        app.await("to start placing", 60.0)
    }

    @Test
    fun ordersLinesArePlacedByBinAndByProductAndTheOrderConfirmed() {
        val app = openOrder("Oslo sentrallager", "PO-501", "By bin")
        place(app, "A-01-01", "7034560010011", "5")
        assertTrue(app.screen().containsAll(listOf("Scan a bin to start placing.", "[5]", "[Placed]")))
        place(app, "A-01-03", "7034560059003", "3")
        app.press("By product")
        place(app, "7034560047772", "B-01-01", "20")
        assertTrue(app.screen().containsAll(listOf("Scan a product to start placing.", "28", "1", "[20]")))

        app.press("Confirm placement")
        app.pin()
        app.await("[Oslo sentrallager]", 60.0)
        app.settle(2.0)
        // Confirmed on the server, the order has left the open orders and the refreshed list.
        val open = runBlocking { sbServerRestPlacementOrderQueries(server.elsewhere()) }
        assertEquals(listOf("po-502"), open.getOrNull()?.map { it.id })
        assertFalse(app.screen().toString(), app.screen().any { "PO-501" in it })
    }

    @Test
    fun saveAndConfirmRefusedByTheServerShowItsMessage() {
        val app = openOrder("Bergen lager", "PO-502", "By bin")
        place(app, "BG-01-01", "7034560020416", "6")
        // The same order is confirmed from elsewhere.
        runBlocking { sbServerRestConfirmPlacementOrder(server.elsewhere(), "po-502", "st-kari") }
        app.scan("BG-01-01")
        app.press("200410-01")
        app.press("⌫")
        app.type("5")
        app.press("✓")
        val refused = app.await("is CONFIRMED", 60.0)
        assertTrue(refused.toString(), refused.contains("Placement order PO-502 is CONFIRMED"))
        app.press("OK")
        app.press("⌫")
        app.back()

        app.press("Confirm placement")
        app.pin()
        val notConfirmed = app.await("Kunne ikke bekrefte plassering", 60.0)
        assertTrue(notConfirmed.toString(), notConfirmed.contains("Placement order PO-502 is CONFIRMED"))
    }
}
