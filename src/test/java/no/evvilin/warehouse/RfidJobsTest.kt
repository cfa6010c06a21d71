package no.evvilin.warehouse

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The RFID jobs from the start, through the SDK to the reader device stand-in: RFID receipt, the reader settings and
 * read-log sharing, the RFID scanner test; then what they rest on: uploads kept and resent while the server is away,
 * a refused join, a power the reader rejects.
 */
@RunWith(RobolectricTestRunner::class)
class RfidJobsTest {
    private val server = SbServerRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private var app: AppDriver? = null

    @After
    fun destroyServices() {
        app?.services?.forEach { it.destroy() }
    }

    /** A retail device with the stand-in reader picked, at the QR prompt. */
    private fun retail(): AppDriver = AppDriver(compose).also {
        app = it
        it.reader.tags(T100S, T100M, J330_34, OTHER_COMPANY)
        it.await("NORD-LAGER-1001", 60.0)
        server.server.board("NORD-LAGER-1001", "t-byline")
        // The reader picked in an earlier test of this process is kept (the settings' DataStore is one a process).
        val end = System.nanoTime() + 60e9.toLong()
        while (it.screen().none { s -> s == "[RFID-1]" || s == "Scan the session QR code" } && System.nanoTime() < end) it.settle(0.2)
        if ("[RFID-1]" in it.screen()) it.tap("RFID-1")
        it.await("Scan the session QR code", 60.0)
    }

    private fun AppDriver.join(session: String = OPEN) {
        settle(1.0)
        scan(session)
        await("of 6 counted", 60.0)
    }

    /** Pulls the trigger until [text] shows, then lets it go. */
    private fun AppDriver.read(text: String) {
        reader.press()
        await(text, 60.0)
        reader.release()
        settle(1.0)
    }

    @Test
    fun tagsReadInAJoinedSessionAreCountedAgainstItsLinesAndEndClosesIt() {
        val app = retail()
        app.join()
        app.read("2 of 6 counted")
        // J-330-34 shares the receipt's company prefix but not its lines; the other company's tag is filtered out.
        assertTrue(app.await("1 not on the receipt, 0 unknown", 30.0).containsAll(listOf("T-100-S", "1 / 3", "T-100-M", "1 / 2")))
        app.tap("End")
        assertTrue("Scan the session QR code" in app.await("Scan the session QR code", 30.0))
    }

    @Test
    fun theSettingsPowerReachesTheReaderAndTheSessionsReadLogIsShared() {
        val app = retail()
        app.join()
        app.tap("Reader settings")
        app.slide(24f)
        app.tap("Close")
        app.read("2 of 6 counted")
        app.tap("Reader settings")
        assertTrue(app.screen().any { it.startsWith("Reads in this session") })
        app.tap("Share read log")
        val shared = app.shared()
        assertEquals(Intent.ACTION_SEND, shared[0])
        assertTrue(shared.any { "\"type\":\"read\"" in it && T100S in it && "\"power\":24" in it })
        app.tap("Change reader")
        assertTrue("RFID-1" in app.await("Choose a reader", 30.0).joinToString())
    }

    @Test
    fun theScannerTestListsTheTagsReadWithTheirCountsAndAFailedConnectReturnsWithItsMessage() {
        val app = retail()
        app.tap("EvviLin")
        app.tap("About")
        app.tap("Version 2026-11-19-1 (20)", times = 7)
        app.tap("Test RFID scanner")
        app.await("RFID-1", 60.0)
        app.tap("RFID-1")
        app.await("RFID scanner test", 60.0)
        app.settle(3.0)
        app.read(T100M)
        app.await(OTHER_COMPANY, 30.0)
        // Each EPC under its count: the most read first, then by EPC, the greater first.
        val screen = app.screen()
        val listed = screen.filter { it.all(Char::isDigit) }.map(String::toLong).zip(screen.filter { it.length == 24 })
        assertEquals(setOf(T100S, T100M, J330_34, OTHER_COMPANY), listed.map { it.second }.toSet())
        assertEquals(listed.sortedWith(compareBy<Pair<Long, String>> { it.first }.thenBy { it.second }).reversed(), listed)

        app.back()
        app.reader.setModule(null)
        app.await("RFID-1", 60.0)
        app.tap("RFID-1")
        app.await("Choose an RFID reader", 90.0)
        assertEquals("Could not connect to the reader", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun readsAreKeptWhileTheServerIsAwayAndResentAJoinIsRefusedAndAPowerRejectedIsShown() {
        val app = retail()
        app.scan(ENDED)
        assertTrue("The receipt session has ended." in app.await("has ended", 30.0))

        app.join()
        server.server.outage(503)
        app.read("Reads waiting to be sent")
        app.tap("End")
        assertTrue("[End anyway]" in app.screen())
        app.tap("Cancel")
        server.server.outage(0)
        assertTrue("2 of 6 counted" in app.await("2 of 6 counted", 60.0))
        app.settle(2.0)
        assertTrue(app.screen().none { "waiting to be sent" in it })

        app.module.maxPower = 2500
        app.tap("Reader settings")
        app.slide(28f)
        assertTrue("The reader did not accept this power." in app.await("did not accept", 30.0))
    }

    companion object {
        const val OPEN = "3f2b8c1e-6d4a-4b7e-9a51-2c7d0e8f4a10"
        const val ENDED = "9b7e2d44-1c3a-4f0e-8d6b-5a2c9e1f7b33"
        const val T100S = "301AB00DC000190000000001"
        const val T100M = "301AB00DC000194000000001"
        const val J330_34 = "301AB00E000052C000000001"
        const val OTHER_COMPANY = "3034257BF400B7800004CB2F"
    }
}
