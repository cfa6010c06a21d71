package no.evvilin.warehouse

import kotlinx.coroutines.runBlocking
import no.evvilin.warehouse.screens.counting.InventoryCountTaskQueryCriteria
import no.evvilin.warehouse.screens.counting.sbServerRestConfirmInventoryCountTask
import no.evvilin.warehouse.screens.counting.sbServerRestGetInventoryCountTaskForCounting
import no.evvilin.warehouse.screens.counting.sbServerRestInventoryCountTaskQueries
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Counting from the start, against the stand-in server's seed: IC-2026-01 T-01 (Plukk A, Oslo), IC-2026-02 T-01 (the
 * store count in Butikk Storgata's store zone, planned).
 */
@RunWith(RobolectricTestRunner::class)
class CountingJobsTest {
    val server = SbServerRule()
    val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /** The warehouse choice is kept on the device from one test to the next: each test picks its own. */
    private fun openCounting(warehouse: String): AppDriver {
        val app = AppDriver(compose)
        app.await("Ready for boarding", 60.0)
        server.server.board("NORD-LAGER-1001", null)
        app.await("Picking lists", 60.0)
        app.press("EvviLin")
        app.press("Inventory counting")
        app.await("[Status]", 60.0)
        app.press(app.screen().first { it in WAREHOUSE_BUTTONS }.trim('[', ']'))
        app.press(warehouse)
        return app
    }

    private fun counted(taskId: String) = runBlocking { sbServerRestGetInventoryCountTaskForCounting(server.elsewhere(), taskId) }
        .getOrNull()!!.lines.associate { it.skuNumber to it.countedQuantity?.toPlainString() }

    /** Waits until the keypad's save has answered and the keypad has gone. */
    private fun AppDriver.saved() {
        for (i in 1..600) if ("[✓]" in screen()) settle(0.1) else break
    }

    @Test
    fun aTaskIsFoundByItsFiltersAndOpenedWithTheStaffPin() {
        val app = openCounting("Oslo sentrallager")
        val ongoing = app.await("Task T-01", 60.0)
        assertTrue(ongoing.toString(), ongoing.containsAll(listOf("[Oslo sentrallager]", "[Assigned to ON]")))
        assertFalse(ongoing.toString(), "[Task T-02]" in ongoing)
        app.press("Status")
        app.press("PLANNED")
        assertTrue("[Task T-02]" in app.await("Task T-02", 60.0))
        app.tap("Close sheet")
        app.press("Assignee")
        app.press("Ola Nordmann")
        app.tap("Close sheet")
        app.press("Refresh count tasks")
        app.settle(2.0)
        assertFalse(app.screen().toString(), "[Task T-02]" in app.screen())

        app.press("Task T-01")
        app.pin()
        val bins = app.await("Confirm count", 60.0)
        assertTrue(bins.toString(), bins.containsAll(listOf("Task T-01", "[A-01-01]", "[A-01-02]", "[A-01-03]")))
    }

    @Test
    fun binsAreOpenedByScanOrTapAndTheirSkusCountedScannedAddedAndTyped() {
        val app = openCounting("Oslo sentrallager")
        app.press("Task T-01")
        app.pin()
        app.await("Confirm count", 60.0)
        app.scan("A-01-01")
        app.await("Bin A-01-01", 60.0)
        app.scan("7034560010011")
        app.await("{1}", 60.0)
        app.tap("⌫")
        app.type("12")
        app.tap("✓")
        app.saved()
        // A known SKU that is not on the count: the app offers to add it.
        app.scan("7034560031153")
        app.press("Yes")
        app.await("300115-42", 60.0)
        app.settle(2.0)
        assertEquals(mapOf("100023-64" to "12", "200410-01" to null, "300115-42" to "1", "100023-65" to null), counted("ct-1"))

        app.back()
        app.press("A-01-03")
        app.press("Confirm empty bin")
        // Marked complete, the empty bin is counted and the app is back on the bin list.
        val bins = app.await("[Counted]", 60.0)
        assertTrue(bins.toString(), bins.containsAll(listOf("Task T-01", "[Pending]", "[Not counted]")))
    }

    @Test
    fun aStoreCountIsCountedAndTheTaskConfirmed() {
        val app = openCounting("Butikk Storgata")
        app.press("Status")
        app.press("PLANNED")
        app.tap("Close sheet")
        app.press("Task T-01")
        app.pin()
        app.await("Confirm", 60.0)
        for ((barcode, quantity) in listOf("7034560047772" to "15", "7034560010011" to "2")) {
            app.scan(barcode)
            app.await("{1}", 60.0)
            app.tap("⌫")
            app.type(quantity)
            app.tap("✓")
            app.saved()
        }
        app.press("Confirm count")
        app.pin()
        app.await("[Status]", 60.0)
        val confirmed = runBlocking {
            sbServerRestInventoryCountTaskQueries(server.elsewhere(), InventoryCountTaskQueryCriteria(status = listOf("CONFIRMED")))
        }
        assertEquals(listOf("ct-4"), confirmed.getOrNull()?.map { it.id })
        app.press("Butikk Storgata")
        app.press("Oslo sentrallager")
    }

    @Test
    fun aRecountListsFlaggedBinsARefusedSaveRollsBackAndARefusedConfirmShowsItsStatus() {
        val app = openCounting("Bergen lager")
        app.press("Task T-01")
        app.pin()
        val bins = app.await("[Recount]", 60.0)
        assertEquals(bins.toString(), listOf("[BG-01-01]"), bins.filter { it.startsWith("[BG-") }.distinct())
        app.press("BG-01-01")
        app.scan("7034560031153")
        app.await("{1}", 60.0)
        server.server.outage(503)
        app.tap("⌫")
        app.type("4")
        app.tap("✓")
        app.press("OK")
        server.server.outage(0)
        app.saved()
        assertTrue(app.screen().toString(), app.screen().containsAll(listOf("[300115-42]", "[1]")))
        assertEquals("1", counted("ct-3")["300115-42"])

        app.back()
        // The same task is confirmed from elsewhere.
        runBlocking { sbServerRestConfirmInventoryCountTask(server.elsewhere(), "ct-3", "st-kari") }
        app.press("Confirm count")
        app.pin()
        val refused = app.await("The server answered with status 409.", 60.0)
        assertTrue(refused.toString(), "The server answered with status 409." in refused)
    }

    companion object {
        val WAREHOUSE_BUTTONS = listOf("[Oslo sentrallager]", "[Bergen lager]", "[Butikk Storgata]", "[All warehouses]")
    }
}
