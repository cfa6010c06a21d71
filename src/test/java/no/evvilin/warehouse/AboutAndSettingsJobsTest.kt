package no.evvilin.warehouse

import android.content.Context
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.posthog.PostHog
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import no.evvilin.androidupdates.AppUpdater
import no.evvilin.warehouse.homeless.BarcodeScanMode
import no.evvilin.warehouse.homeless.BarcodeScanSettings
import no.evvilin.warehouse.homeless.barcodeScanSettingsFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The jobs of Settings, About, app update, the debug menu, the barcode scanner test, crash reporting and the log-in video,
 * from the start; then what log-out and the update prompt rest on.
 */
@RunWith(RobolectricTestRunner::class)
class AboutAndSettingsJobsTest {
    private val server = SbServerRule()
    private val compose = appComposeRule()
    private val files = TemporaryFolder()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(files).around(server).around(compose)

    /** The updater is one a process; a fresh app of each test gets its own, and leaves none behind. */
    @Before
    @After
    fun forgetUpdater() {
        AppUpdater::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun boarded(): AppDriver = AppDriver(compose).also {
        it.await("Ready for boarding")
        server.server.board("NORD-LAGER-1001", null)
        it.await("Picking lists", 15.0)
    }

    private fun AppDriver.open(item: String) {
        tap("EvviLin")
        tap(item)
    }

    /** Log out on About, confirmed where the dialog says [confirmation]. */
    private fun AppDriver.logOut(confirmation: String) {
        scroll()
        tap("Log out")
        assertTrue(confirmation in screen())
        tap("Log out")
    }

    @Test
    fun settingsSwitchToAutomaticScanningWithItsSameSymbolTimeout() {
        val app = boarded()
        app.open("Settings")
        app.tap("off")
        app.slide(1200f)

        assertTrue(app.screen().containsAll(listOf("[on]", "Same barcode timeout: 1.2 s")))
        val saved = runBlocking { barcodeScanSettingsFlow(ApplicationProvider.getApplicationContext<Context>()).first() }
        assertEquals(BarcodeScanSettings(BarcodeScanMode.AUTOMATIC, 1200), saved)
    }

    @Test
    fun aboutShowsTheDeviceAndLogOutSendsItBackToBoarding() {
        val app = boarded()
        app.open("About")
        assertTrue(app.screen().containsAll(listOf("Device code: DEV-001", "Tenant: Nordlager AS", "[Version 2026-11-19-1 (20)]")))

        app.logOut(NORMAL_LOG_OUT)

        assertTrue("Ready for boarding" in app.await("Ready for boarding"))
    }

    @Test
    fun anUpdateOnTheFeedIsDownloadedAndHandedToThePackageInstaller() {
        val apk = files.newFile("app.apk").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        server.server.publishUpdate(21, "2026-12-01-1", false, apk.toPath())
        val app = boarded()
        assertTrue("An app update is available. Install it from About." in app.screen())

        app.open("About")
        app.scroll()
        assertTrue(app.screen().containsAll(listOf("Update available", "Version 2026-12-01-1", "[Install]")))
        app.tap("Install")
        // Without the unknown-sources permission, the system's screen for it is opened first.
        app.scenario.onActivity {
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(it).peekNextStartedActivityForResult().intent.action)
        }
        app.allowInstalls()
        app.tap("Install")

        assertTrue("Installing the update…" in app.await("Installing the update…"))
        // The file is handed to the installer once it is downloaded, which the screen above does not wait for.
        val installer = ApplicationProvider.getApplicationContext<Context>().packageManager.packageInstaller
        var waited = 0
        while (installer.allSessions.isEmpty() && waited++ < 200) app.settle(0.1)
        assertEquals("no.evvilin.warehouse", installer.allSessions.single().appPackageName)
    }

    @Test
    fun sevenQuickTapsOnTheVersionOpenTheDebugMenuAndItsBarcodeScannerTest() {
        val app = boarded()
        app.open("About")
        // The seventh tap comes too late: a run of taps counts only while each follows the last quickly.
        app.tap("Version 2026-11-19-1 (20)", times = 6)
        app.settle(1.0)
        app.tap("Version 2026-11-19-1 (20)")
        assertTrue("About" in app.screen())
        app.tap("Version 2026-11-19-1 (20)", times = 7)
        assertTrue(app.await("[Test barcode scanner]").containsAll(listOf("[Test RFID scanner]", "[Test barcode scanner]")))

        app.tap("Test barcode scanner")
        app.scan("7034560010011")

        assertTrue(app.screen().containsAll(listOf("Test barcode scanner", "7034560010011")))
    }

    @Test
    fun anUncaughtExceptionIsReportedOnThisMachineWithTheIdentityAndAppInfo() {
        // A set-up from an earlier test of this process would hold on to that test's app.
        PostHog.close()
        val app = boarded()

        Thread { throw IllegalStateException("crash in a test") }.apply { start(); join() }
        var waited = 0
        while (server.server.crashReports().isEmpty() && waited++ < 100) app.settle(0.1)

        val report = server.server.crashReports().single()
        listOf("\$exception", "crash in a test", "\"tenant_id\":\"t-nordlager\"", "\"device_code\":\"DEV-001\"",
            "\"app_name\":\"examplecorp-warehouse-android\"", "\"app_version\":\"2026-11-19-1\"")
            .forEach { assertTrue(it, it in report) }
    }

    @Test
    fun theLogInScreenPlaysItsVideo() {
        val app = AppDriver(compose)
        app.await("Ready for boarding")
        app.settle(2.0)

        app.scenario.onActivity { activity ->
            val player = playerView(activity.window.decorView)!!.player!!
            assertEquals(
                Uri.parse("android.resource://no.evvilin.warehouse/raw/evvilin_android_login"),
                player.currentMediaItem?.localConfiguration?.uri,
            )
            assertNull(player.playerError)
            assertTrue(player.playWhenReady)
            assertEquals(Player.STATE_READY, player.playbackState)
        }
    }

    // What log-out and the update prompt rest on: a failed log-out, leaving demo mode, a required update.

    @Test
    fun aLogOutThatCannotReachTheServerShowsItsErrorAndStays() {
        val app = boarded()
        app.open("About")
        server.server.stop()
        app.logOut(NORMAL_LOG_OUT)

        val screen = app.await("Could not log out")
        assertTrue(screen.containsAll(listOf("Logging out failed. Please try again.", "Device code: DEV-001")))
    }

    @Test
    fun loggingOutOfDemoModeSaysSoAndReturnsToTheDevicesOwnIdentity() {
        val app = AppDriver(compose)
        app.await("Ready for boarding")
        app.tap("NORD-LAGER-1001", times = 7)
        app.tap("Enter demo mode")
        app.await("Picking lists")
        app.open("About")
        assertTrue("Device code: DEMO-001" in app.screen())

        app.logOut("Demo mode will end and the device returns to its own identity.")

        assertTrue("[NORD-LAGER-1001]" in app.await("Ready for boarding"))
    }

    @Test
    fun aRequiredUpdateGatesAboutAndTheNextStartWithNoWayToPutItOff() {
        val apk = files.newFile("app.apk").apply { writeBytes(ByteArray(1000)) }
        server.server.publishUpdate(21, "2026-12-01-1", true, apk.toPath())
        val app = boarded()
        app.open("About")
        assertTrue(app.await("Update required").containsAll(listOf("This version can no longer be used. Install the update to continue.", "[Install]")))
        app.close()

        val again = AppDriver(compose)
        again.back()
        val screen = again.screen()
        assertTrue(screen.containsAll(listOf("Update required", "Version 2026-12-01-1", "[Install]")))
        assertFalse("[Later]" in screen)
    }

    private fun playerView(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { playerView(group.getChildAt(it)) } }

    private companion object {
        const val NORMAL_LOG_OUT = "This device will be signed out and must authenticate again before it can be used."
    }
}
