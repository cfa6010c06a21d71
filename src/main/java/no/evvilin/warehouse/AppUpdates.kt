/*
 * Shows the warehouse app behind an update flow driven by the AppUpdater state stream.
 * WarehouseAppWithUpdates chooses among three things: the main app, a skippable or required
 * startup update screen, and a blocking install dialog. AppUpdateGate wraps the shared update
 * screen in a full-screen dialog that cannot be dismissed. AppUpdatePanel turns the updater's
 * string state and error codes into a title, body text, a progress bar and a single action button.
 * Install and retry actions go back to the host through callbacks.
 */
package no.evvilin.warehouse

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import no.evvilin.androidupdates.AppUpdateState
import no.evvilin.androidupdates.AppUpdater
import no.evvilin.warehouse.homeless.SBAppConfig
import no.evvilin.warehouse.ui.theme.EvviLinTheme

@Composable
fun WarehouseAppWithUpdates(
    context: Context,
    config: SBAppConfig,
    updater: AppUpdater,
    startupPrompt: Boolean,
    installRequested: Boolean,
    installPermissionGranted: Boolean,
    onInstallUpdate: (
        allowBackground: () -> Boolean,
    ) -> Unit,
) {
    val state by updater.state.collectAsState()
    // Saved across configuration changes. It starts true when no startup prompt is requested, so
    // the gate never appears; nothing here sets it back to false.
    var appStarted by rememberSaveable { mutableStateOf(!startupPrompt) }
    // The host's request flag is combined with the updater state so the install dialog appears as
    // soon as install is requested, before the updater reports "installing".
    val installing = installRequested || state.state == "installing"
    // The gate needs a known update. With startupPrompt true but no update, the effect below
    // starts the app right away.
    val startupGate = !appStarted && state.update != null

    // Start the app once no startup update prompt is pending and nothing is being installed.
    LaunchedEffect(appStarted, startupGate, installing) {
        // For example, startupPrompt true, update null and not installing gives startupGate false,
        // so appStarted becomes true on first composition.
        if (!appStarted && !startupGate && !installing) appStarted = true
    }

    EvviLinTheme {
        if (appStarted) {
            EvviLinComposeApp(
                context,
                config,
                updater,
                state,
                installing,
                installPermissionGranted,
                onInstallUpdate,
            )
        }
        // Hidden while installing because the dialog below takes over. If installing ends with the
        // update still pending and the app not started, the gate shows again.
        if (startupGate && !installing) {
            BackHandler {
                // Back skips only optional updates; for a required one the press is consumed and
                // nothing happens.
                if (state.update?.required != true) appStarted = true
            }
            AppUpdateScreen(
                state = state,
                installing = false,
                installPermissionGranted = installPermissionGranted,
                onInstall = { onInstallUpdate { !appStarted } },
                onRetry = { updater.requestCheck(true) },
                onLater = if (state.update?.required == true) null else ({ appStarted = true }),
            )
        }
        if (installing) {
            // The callbacks are no-ops because AppUpdatePanel shows no button while installing is
            // true.
            AppUpdateGate(state, true, installPermissionGranted, onInstall = {}, onRetry = {})
        }
    }
}

@Composable
fun AppUpdateGate(
    state: AppUpdateState,
    installing: Boolean,
    installPermissionGranted: Boolean,
    onInstall: () -> Unit,
    onRetry: () -> Unit,
) {
    // Dismiss requests are ignored, and the BackHandler inside also swallows back presses, so the
    // dialog stays until installing becomes false.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        BackHandler(enabled = true) {}
        AppUpdateScreen(state, installing, installPermissionGranted, onInstall, onRetry)
    }
}

@Composable
private fun AppUpdateScreen(
    state: AppUpdateState,
    installing: Boolean,
    installPermissionGranted: Boolean,
    onInstall: () -> Unit,
    onRetry: () -> Unit,
    onLater: (() -> Unit)? = null,
) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .safeDrawingPadding()
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(32.dp))
            Text(stringResource(R.string.app_title_warehouse), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(24.dp))
            // canInstall is always true here, so the action button is enabled whenever the panel
            // shows it.
            AppUpdatePanel(state, installing, installPermissionGranted, true, onInstall, onRetry)
            if (onLater != null) {
                TextButton(
                    onClick = onLater,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.common_later)) }
            }
        }
    }
}

@Composable
fun AppUpdatePanel(
    state: AppUpdateState,
    installing: Boolean = false,
    installPermissionGranted: Boolean,
    canInstall: Boolean,
    onInstall: () -> Unit,
    onRetry: () -> Unit,
) {
    Text(
        stringResource(
            if (state.update?.required == true) {
                R.string.update_required_title
            } else {
                R.string.update_available_title
            },
        ),
        style = MaterialTheme.typography.titleLarge,
    )
    state.update?.let {
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.update_version, it.versionName))
    }
    Spacer(Modifier.height(12.dp))
    Text(
        stringResource(
            when {
                // Order matters. Installing wins, then specific error codes before the generic
                // error state, so state "error" with error "install_failed" shows the
                // install-failed text rather than download-failed.
                installing -> R.string.update_installing
                state.error == "install_cancelled" -> R.string.update_cancelled
                state.error == "install_failed" -> R.string.update_install_failed
                state.state == "error" -> R.string.update_download_failed
                state.state in setOf("downloading", "checking") -> R.string.update_downloading
                state.update?.required == true -> R.string.update_required_body
                else -> R.string.update_available_body
            },
        ),
    )
    if (installing || state.state in setOf("downloading", "checking")) {
        Spacer(Modifier.height(16.dp))
        val update = state.update
        // A determinate bar is shown only while downloading a known update; checking and
        // installing show an indeterminate bar.
        if (installing || update == null || state.state != "downloading") {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
            // For example, 5,000,000 of 20,000,000 bytes gives 0.25. Byte counts above the size
            // are clamped to 1.
            val progress = (state.downloadedBytes.toFloat() / update.sizeBytes).coerceIn(0f, 1f)
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    if (!installing && state.state in setOf("ready", "error")) {
        // The permission hint applies only to "ready", since the error state offers retry instead
        // of install.
        if (state.state == "ready" && !installPermissionGranted) {
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.update_allow_installation))
        }
        Spacer(Modifier.height(16.dp))
        // One button retries on "error" and installs on "ready".
        Button(
            onClick = if (state.state == "error") onRetry else onInstall,
            modifier = Modifier.fillMaxWidth(),
            enabled = canInstall,
        ) { Text(stringResource(if (state.state == "error") R.string.common_retry else R.string.update_install)) }
    }
}
