package no.evvilin.warehouse

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Inventory lookup and insight from the start, against the stand-in server's seed stock in Oslo. */
@RunWith(RobolectricTestRunner::class)
class InventoryLookupJobTest {
    val server = SbServerRule()
    val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private fun openLookupInOslo(): AppDriver {
        val app = AppDriver(compose)
        app.await("Ready for boarding", 60.0)
        server.server.board("NORD-LAGER-1001", null)
        app.await("Picking lists", 60.0)
        app.press("EvviLin")
        app.press("Inventory lookup")
        app.await("Scan a barcode or search by SKU or name.", 60.0)
        app.press(app.screen().first { it in CountingJobsTest.WAREHOUSE_BUTTONS }.trim('[', ']'))
        app.press("Oslo sentrallager")
        return app
    }

    @Test
    fun aSkuIsFoundByTextOrScanAndItsInsightShowsStockBinsAndTransactions() {
        val app = openLookupInOslo()

        app.type("Vinterjakke")
        val hits = app.await("100023-65", 60.0)
        assertTrue(hits.toString(), hits.contains("[100023-64]"))
        app.tap("100023-64")
        val insight = app.await("MOTTAK-01", 60.0)
        assertTrue(insight.toString(), insight.containsAll(listOf("On hand: 17 PCS", "A-01-01", "[OPENING-wh-oslo]", "[+17 PCS]")))
        app.press("Bin MOTTAK-01")
        app.await("History for bin MOTTAK-01", 60.0)
        app.tap("Close")

        // A scan with one hit opens its insight at once.
        app.scan("7034560020416")
        val scanned = app.await("On hand: 13 PCS", 60.0)
        assertTrue(scanned.toString(), scanned.containsAll(listOf("200410-01", "[Bin B-01-02]")))
        assertFalse(scanned.toString(), scanned.contains("MOTTAK-01"))
    }

    @Test
    fun theInfoButtonOfAnAssignedPickingLineOpensItsInsight() {
        val app = AppDriver(compose)
        app.await("Ready for boarding", 60.0)
        server.server.board("NORD-LAGER-1001", null)
        app.press("Plukk A")
        app.pin()
        app.await("Finish picking", 60.0)

        app.tap("button")
        val insight = app.await("On hand", 60.0)
        assertTrue(insight.toString(), insight.containsAll(listOf("Inventory insight", "100023-65", "On hand: 6 PCS", "[Bin A-01-02]")))
    }

    @Test
    fun theInsightLoadsItsTransactionsPageByPage() {
        val app = openLookupInOslo()
        app.scan("7034560047772")
        app.await("[FLYTT-26]", 60.0)
        // 27 transactions touch it in Oslo: a page holds 25, newest first.
        repeat(20) { if ("[Load more]" !in app.screen()) app.scroll() }
        assertFalse(app.screen().toString(), "[FLYTT-01]" in app.screen())
        app.tap("Load more")
        app.settle(2.0)
        repeat(5) { app.scroll() }
        val last = app.screen()
        assertTrue(last.toString(), last.containsAll(listOf("[FLYTT-01]", "[OPENING-wh-oslo]")))
        assertFalse(last.toString(), "[Load more]" in last)
    }
}
