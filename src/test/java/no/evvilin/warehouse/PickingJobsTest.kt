package no.evvilin.warehouse

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import no.evvilin.warehouse.homeless.sbServerRestGetAssignedPickingListLines
import no.evvilin.warehouse.homeless.sbServerRestUnassignPickingLists
import no.evvilin.warehouse.screens.picking.PickingModeScreenState
import no.evvilin.warehouse.screens.picking.loadAssignedPickingLines
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The warehouse and picking jobs from the start, against the stand-in server's seed: in Oslo, batch PB-310 (PL-2046,
 * PL-2047; zone Plukk A holds A-01-02 2 × 7034560010028 and A-01-01 1 × 7034560010011), PL-2045, PL-2048 (Nordlys
 * Handel) and the production list PL-2050; in Bergen, PL-2051.
 */
@RunWith(RobolectricTestRunner::class)
class PickingJobsTest {
    val server = SbServerRule()
    val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /** Boards the device; it lands on the picking lists, in Oslo (the choice is kept on the device between tests). */
    private fun start(): AppDriver {
        val app = AppDriver(compose)
        app.await("Ready for boarding", 120.0)
        server.server.board("NORD-LAGER-1001", null)
        app.await("Plukk", 120.0)
        if ("[Oslo sentrallager]" !in app.screen()) {
            app.tap(app.screen().first { it == "[Bergen lager]" || it == "[All warehouses]" }.trim('[', ']'))
            app.press("Oslo sentrallager")
        }
        app.await("PB-310", 60.0)
        return app
    }

    private fun assignedLines() =
        runBlocking { sbServerRestGetAssignedPickingListLines(server.elsewhere()) }.getOrNull()!!

    /** Starts PB-310 in Plukk A (its first zone) with Per Berg's PIN: the zone's two lines show. */
    private fun startBatchZoneA(app: AppDriver) {
        app.press("Plukk A")
        app.pin("0427")
        app.await("2 lines · 0 / 3 picked", 60.0)
    }

    private fun assertShows(app: AppDriver, vararg texts: String) {
        val screen = app.await(texts.last(), 60.0)
        assertTrue(screen.joinToString("\n"), texts.all { text -> screen.any { text in it } })
    }

    @Test
    fun theWarehouseChosenIsKeptAndAppliedToTheLists() {
        val app = start()
        app.tap("Oslo sentrallager")
        assertShows(app, "Warehouse", "All warehouses", "Bergen lager")
        app.tap("Bergen lager")
        assertShows(app, "PL-2051", "Plukk Bergen")
        assertFalse(app.screen().any { "PB-310" in it })
        app.press("EvviLin")
        app.press("Placement")
        assertShows(app, "[Bergen lager]", "Placement order PO-502")

        // Kept on the device: the app started again shows Bergen's lists.
        app.close()
        val again = AppDriver(compose)
        assertShows(again, "[Bergen lager]", "PL-2051")
        again.tap("Bergen lager")
        again.press("Oslo sentrallager")
    }

    @Test
    fun picksListsAreBrowsedByTabAndFilteredByCustomer() {
        val app = start()
        app.tap("Production")
        assertShows(app, "PL-2050", "PO-7001")
        assertFalse(app.screen().any { "PB-310" in it })
        app.tap("Sales")
        app.press("Customer")
        app.press("Nordlys Handel (C1004)")
        app.tap("Close sheet")
        app.tap("Refresh")
        assertShows(app, "PL-2048")
        app.settle(2.0)
        assertFalse(app.screen().joinToString("\n"), app.screen().any { "PB-310" in it || "PL-2045" in it })
        app.tap("Reset filters")
        assertShows(app, "PB-310", "PL-2045", "PL-2048")
    }

    @Test
    fun immersivePickingAssignsTheZoneShowsItsLinesAndAsksBeforeLeaving() {
        val app = start()
        startBatchZoneA(app)
        assertShows(app, "A-01-02", "0 / 2", "A-01-01", "0 / 1", "Finish picking")
        assertEquals(listOf("l-2046-1", "l-2047-1"), assignedLines().map { it.entity.id })

        app.back()
        assertShows(app, "Lines not picked yet: 2.", "Keep working", "Yes, unassign and exit")
        app.tap("Keep working")

        // Continued: the app started again goes back to the assigned lines, after the PIN.
        app.close()
        val again = AppDriver(compose)
        again.pin("0427")
        assertShows(again, "2 lines · 0 / 3 picked", "A-01-01")
    }

    @Test
    fun aLineIsPickedByScanningBinAndProductAndTheNextOneOpens() {
        val app = start()
        startBatchZoneA(app)
        app.tap("A-01-02")
        app.scan("A-01-02")
        assertShows(app, "Bin validated", "To pick: 2")
        app.scan("7034560010028")
        app.scan("7034560010028")
        assertShows(app, "{2}")
        app.tap("✓")
        assertShows(app, "A-01-01", "To pick: 1")
        assertEquals("2", assignedLines().first { it.entity.id == "l-2046-1" }.entity.pickedQuantity?.toPlainString())

        app.tap("1")
        app.tap("✓")
        assertShows(app, "2 lines · 3 / 3 picked", "2 / 2", "1 / 1")
    }

    @Test
    fun finishingConfirmsTheListsAndUnassigningReleasesTheZone() {
        val app = start()
        startBatchZoneA(app)
        app.tap("A-01-02")
        app.tap("2")
        app.press("✓")
        app.press("1")
        app.tap("✓")
        app.press("Finish picking")
        assertShows(app, "Picking lists", "PL-2048")
        assertTrue(assignedLines().isEmpty())
        // Zone A of the batch is confirmed and gone; zone B is left.
        assertEquals(1, app.screen().count { it == "[Plukk A]" })

        // PL-2045's zone A, left again.
        app.press("Plukk A")
        app.pin("0427")
        app.await("picked", 60.0)
        app.back()
        app.press("Yes, unassign and exit")
        assertShows(app, "Picking lists", "PL-2045")
        assertTrue(assignedLines().isEmpty())
    }

    @Test
    fun theStaffPinSaysWhenItIsWrongAndCancelAssignsNothing() {
        val app = start()
        app.press("Plukk A")
        app.pin("9999")
        assertShows(app, "Invalid PIN")
        app.tap("✕")
        assertShows(app, "Picking lists", "PB-310")
        assertTrue(assignedLines().isEmpty())
    }

    @Test
    fun badScansAPickRefusedByTheServerAndAFailedConfirmKeepThePickerWhereTheyAre() {
        val app = start()
        startBatchZoneA(app)
        app.tap("A-01-01")
        // Another product's barcode, then one more than the line holds: the bad-read sound and the dialog.
        app.scan("7034560020416")
        assertShows(app, "The scanned barcode does not match this line.")
        app.tap("OK")
        app.scan("7034560010011")
        app.scan("7034560010011")
        assertShows(app, "You cannot pick more than the quantity to pick.")
        app.tap("OK")
        assertEquals(2, ShadowLog.getLogsForTag("AidcStandIn").count { it.msg == "notify badRead" })

        // Released elsewhere: the server refuses the pick (409), which the toast says, and the line stays open.
        runBlocking { sbServerRestUnassignPickingLists(server.elsewhere()) }
        app.tap("✓")
        app.settle(3.0)
        assertEquals("The server answered with status 409.", ShadowToast.getTextOfLatestToast())
        assertShows(app, "To pick: 1", "{1}")

        // A confirm that fails (the server is down) leaves the lines on the screen.
        app.back()
        app.back()
        app.press("Yes, unassign and exit")
        startBatchZoneA(app)
        app.tap("A-01-02")
        app.tap("2")
        app.press("✓")
        app.press("0")
        app.tap("✓")
        app.await("2 lines · 2 / 3 picked", 60.0)
        server.server.outage(503)
        app.tap("Finish picking")
        app.settle(3.0)
        assertShows(app, "2 lines · 2 / 3 picked", "Finish picking")
        assertFalse(ShadowToast.getTextOfLatestToast().isNullOrEmpty())
        // Lines that cannot be loaded while the server is down end the loading instead of failing on the missing answer.
        val modeState = mutableStateOf(PickingModeScreenState())
        runBlocking { loadAssignedPickingLines(server.elsewhere(), modeState) }
        assertFalse(modeState.value.isLoading)
        server.server.outage(0)
    }
}
