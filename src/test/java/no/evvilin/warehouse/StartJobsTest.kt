package no.evvilin.warehouse

import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start's jobs, from MainActivity against the stand-in server: boarding, sign-in, demo mode, start-up error. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val sb = SbServerRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(sb).around(compose)

    private fun assertShows(text: String, app: AppDriver) {
        val screen = app.await(text)
        assertTrue(screen.joinToString("\n"), screen.any { text in it })
    }

    @Test
    fun aNewDeviceShowsItsPassphraseAndGoesOnToPickingOnceBoarded() {
        val app = AppDriver(compose)
        assertShows("NORD-LAGER-1001", app)
        assertEquals("nb", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        sb.server.board("NORD-LAGER-1001", null)
        assertShows("Plukk A", app)
    }

    @Test
    fun aRetailDeviceSignsInToRfidReceipt() {
        val app = AppDriver(compose)
        app.await("NORD-LAGER-1001")
        sb.server.board("NORD-LAGER-1001", "t-byline")
        assertShows("RFID receipt", app)
    }

    @Test
    fun sevenTapsOnThePassphraseEnterDemoMode() {
        val app = AppDriver(compose)
        app.await("NORD-LAGER-1001")
        repeat(7) { app.tap("NORD-LAGER-1001") }
        app.tap("Enter demo mode")
        assertShows("Plukk A", app)
    }

    @Test
    fun aServerThatIsDownShowsTheErrorAndRetrySignsInOnceItAnswers() {
        sb.server.outage(503)
        val app = AppDriver(compose)
        assertShows("Server unavailable", app)

        sb.server.outage(0)
        app.tap("Retry")
        assertShows("NORD-LAGER-1001", app)
    }
}
