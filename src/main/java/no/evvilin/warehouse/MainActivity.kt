/*
 * Hosts the warehouse Compose UI and drives in-app update installation. onCreate defaults the
 * locale, loads server and crash-reporting settings from a bundled properties asset, and hands
 * AppUpdater state to the UI. Every state change from the updater tries to show a pending install
 * confirmation, and onResume does the same and also reconciles the install session. Installs and
 * confirmations only start while the activity is in the foreground, tracked between onResume and
 * onPause.
 */
package no.evvilin.warehouse

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import no.evvilin.androidupdates.AppUpdater
import no.evvilin.crashreporting.CrashReporting
import no.evvilin.warehouse.homeless.SBAppConfig
import java.util.Properties
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {
    /**
     * Gates installUpdate and launchPendingConfirmation, so neither starts a system screen while
     * the activity is paused.
     */
    private var foreground = false
    /**
     * Compose state, so the UI recomposes when it changes; it stays true while an install
     * coroutine runs and blocks duplicate requests.
     */
    private var installRequested by mutableStateOf(false)
    private var installPermissionGranted by mutableStateOf(false)
    /**
     * The result code is ignored; the permission is re-read whatever the user did in settings.
     */
    private val unknownSources = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { installPermissionGranted = packageManager.canRequestPackageInstalls() }
    private val installConfirmation = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { }
    private lateinit var appUpdater: AppUpdater
    private val properties = Properties()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Sets "nb" only when no app locale has been chosen, so a user's own choice is kept.
        if (AppCompatDelegate.getApplicationLocales().isEmpty) {
            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags("nb")
            )
        }

        // A missing server_rest_url makes the !! throw and onCreate fail.
        assets.open("sb-config.properties").use { properties.load(it) }
        val config =
            SBAppConfig(properties.getProperty("server_rest_url")!!)
        CrashReporting.setup(
            this,
            properties.getProperty("crash_reporting_project_token").orEmpty(),
            properties.getProperty("crash_reporting_host").orEmpty(),
            "examplecorp-warehouse-android",
            "2026-11-19-1",
        )
        appUpdater = AppUpdater.get(this)
        installPermissionGranted = packageManager.canRequestPackageInstalls()
        val initialUpdate = appUpdater.state.value
        // For example, an update in state "ready", or any update flagged required, shows the
        // prompt at startup.
        val requiredUpdateInProgress = initialUpdate.state in setOf("ready", "installing") ||
            initialUpdate.update?.required == true
        setContent {
            WarehouseAppWithUpdates(
                context = this,
                config = config,
                updater = appUpdater,
                startupPrompt = requiredUpdateInProgress,
                installRequested = installRequested,
                installPermissionGranted = installPermissionGranted,
                onInstallUpdate = ::installUpdate,
            )
        }
        lifecycleScope.launch {
            // collectLatest cancels the pending delay when a newer state arrives, so
            // reconcileSession runs only after ten unchanged minutes in "installing".
            appUpdater.state.collectLatest { markerState ->
                launchPendingConfirmation()
                if (markerState.state != "installing") return@collectLatest
                // Re-check the install session if it is still installing after a while
                delay(TimeUnit.MINUTES.toMillis(10L))
                appUpdater.reconcileSession()
            }
        }
        appUpdater.schedule()
    }

    override fun onResume() {
        super.onResume()
        foreground = true
        if (!::appUpdater.isInitialized) return
        // The user may have granted install permission in settings while the activity was paused.
        installPermissionGranted = packageManager.canRequestPackageInstalls()
        appUpdater.reconcileSession()
        launchPendingConfirmation()
    }

    override fun onPause() {
        foreground = false
        super.onPause()
    }

    private fun installUpdate(isSafeNow: () -> Boolean) {
        // The caller's isSafeNow check is evaluated only after the foreground check passes.
        if (!foreground || !isSafeNow() || installRequested ||
            appUpdater.state.value.state != "ready"
        ) return
        // Without permission this only opens the settings screen and returns; the install must be
        // requested again afterwards.
        if (!packageManager.canRequestPackageInstalls()) {
            unknownSources.launch(
                Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
            )
            return
        }
        installRequested = true
        lifecycleScope.launch {
            try {
                appUpdater.install()
            } finally {
                // Resets even when install throws, so a failed install does not block later
                // attempts.
                installRequested = false
            }
        }
    }

    private fun launchPendingConfirmation() {
        if (!foreground) return
        val intent = appUpdater.pendingConfirmation() ?: return
        // If no activity handles the intent, the confirmation is cancelled instead of being left
        // pending.
        try {
            installConfirmation.launch(intent)
            appUpdater.confirmationLaunched()
        } catch (_: ActivityNotFoundException) {
            appUpdater.cancelConfirmation()
        }
    }
}
