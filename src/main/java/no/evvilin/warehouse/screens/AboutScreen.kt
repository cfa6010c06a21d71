/*
 * Renders an about screen with device, tenant and build details, an optional update panel and a
 * log-out button. Local Compose state counts quick taps on the version line, which open the debug
 * route. The same state drives a confirm dialog, an in-progress flag and an error dialog for
 * logging out. Log-out runs the suspend onLogOut callback in the screen's coroutine scope, and the
 * combined busy state goes to the caller through onBusyChanged after each successful composition.
 */
package no.evvilin.warehouse.screens

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import no.evvilin.androidupdates.AppUpdateState
import no.evvilin.warehouse.AppUpdatePanel
import no.evvilin.warehouse.R
import no.evvilin.warehouse.Screen
import no.evvilin.warehouse.homeless.SBAuthMachinery

/**
 * These slot lambdas are top-level values, so every recomposition passes the same lambda instances
 * instead of building new ones inside AboutScreen.
 */
private val logOutButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.about_log_out))
}

private val logOutConfirmButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.about_log_out))
}

private val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_cancel))
}

private val logOutConfirmationTitleContent: @Composable () -> Unit = {
    Text(stringResource(R.string.about_log_out_confirmation_title))
}

private val logOutErrorTitleContent: @Composable () -> Unit = {
    Text(stringResource(R.string.about_log_out_error_title))
}

private val logOutErrorBodyContent: @Composable () -> Unit = {
    Text(stringResource(R.string.about_log_out_error_body))
}

private val okButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok))
}

@Composable
fun AboutScreen(
    navController: NavController,
    sbAuthMachinery: SBAuthMachinery,
    isDemoMode: Boolean,
    updateState: AppUpdateState,
    installPermissionGranted: Boolean,
    canInstallUpdate: Boolean,
    onInstallUpdate: () -> Unit,
    onRetryUpdate: () -> Unit,
    onBusyChanged: (Boolean) -> Unit,
    onLogOut: suspend () -> Boolean
) {
    // tapCount and lastTapTimeMs persist across recompositions and are read and written only by
    // onVersionTapped.
    var tapCount by remember { mutableStateOf(0) }
    var lastTapTimeMs by remember { mutableStateOf(0L) }
    val scope = rememberCoroutineScope()
    // The confirm dialog, the error dialog and the in-progress flag are independent booleans; any
    // of them being true counts as busy.
    var showLogOutConfirm by remember { mutableStateOf(false) }
    var showLogOutError by remember { mutableStateOf(false) }
    var logOutInProgress by remember { mutableStateOf(false) }

    // Report the screen as busy while logging out or while a log-out dialog is shown.
    SideEffect {
        onBusyChanged(logOutInProgress || showLogOutConfirm || showLogOutError)
    }

    // Keyed on Unit, so this registers once when the screen enters composition; when it leaves,
    // onBusyChanged(true) is the last report, whatever the flags held.
    DisposableEffect(Unit) {
        onDispose { onBusyChanged(true) }
    }

    // The closure is remembered per navController, but it reads and writes the delegated state
    // objects, so it always sees current values. Taps at 1000, 1500 and 2200 ms give counts 1, 2
    // and 3, while a gap of 900 ms resets the count to 1. The very first tap always yields 1
    // because lastTapTimeMs starts at 0.
    val onVersionTapped = remember(navController) {
        fun() {
            val now = System.currentTimeMillis()
            tapCount = if (now - lastTapTimeMs <= 800) tapCount + 1 else 1
            lastTapTimeMs = now
            // The seventh tap in a run navigates to the debug route, and zeroing the count means
            // another seven taps are needed to navigate again.
            if (tapCount >= 7) {
                tapCount = 0
                navController.navigate(Screen.Debug.route)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text(
            text = stringResource(R.string.app_title_warehouse),
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(modifier = Modifier.height(24.dp))

        Text(
            stringResource(R.string.about_section_device),
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(modifier = Modifier.height(8.dp))

        // A null deviceCode or tenantName shows the shared unknown-value string instead.
        Text("${stringResource(R.string.about_device_code, sbAuthMachinery.deviceCode ?: stringResource(R.string.common_unknown_value))}")
        Text("${stringResource(R.string.about_tenant, sbAuthMachinery.tenantName ?: stringResource(R.string.common_unknown_value))}")
        // Manufacturer, model, release and SDK level come straight from android.os.Build, so they
        // reflect the running device.
        Text("${stringResource(R.string.about_model, Build.MANUFACTURER, Build.MODEL)}")
        Text("${stringResource(R.string.about_android, Build.VERSION.RELEASE, Build.VERSION.SDK_INT)}")

        Spacer(modifier = Modifier.height(20.dp))

        Text(
            stringResource(R.string.about_section_build),
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(modifier = Modifier.height(8.dp))

        // The version line is the only tap target for the hidden debug counter.
        Text(
            text = stringResource(
                R.string.about_version,
                "2026-11-19-1",
                20
            ),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.clickable { onVersionTapped() }
        )

        // The panel appears only when an update object exists and its state string is not
        // "installing", so it disappears while an install runs.
        if (updateState.update != null && updateState.state != "installing") {
            Spacer(modifier = Modifier.height(20.dp))
            AppUpdatePanel(
                state = updateState,
                installPermissionGranted = installPermissionGranted,
                canInstall = canInstallUpdate,
                onInstall = onInstallUpdate,
                onRetry = onRetryUpdate
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        // The button only opens the confirm dialog, and it stays disabled while a log-out is
        // running, which blocks a second concurrent attempt.
        OutlinedButton(
            onClick = { showLogOutConfirm = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !logOutInProgress,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.error
            ),
            content = logOutButtonContent
        )
    }

    // Confirming closes the dialog and sets logOutInProgress before launching, so the button is
    // disabled and busy is reported at once. The coroutine belongs to rememberCoroutineScope, so
    // it is cancelled if the screen leaves composition.
    if (showLogOutConfirm) {
        AlertDialog(
            onDismissRequest = { showLogOutConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLogOutConfirm = false
                        logOutInProgress = true
                        scope.launch {
                            // The finally clears the in-progress flag even when onLogOut throws or
                            // is cancelled, so the button never stays disabled.
                            try {
                                // A false result from onLogOut opens the error dialog; true leaves
                                // the dialogs closed.
                                if (!onLogOut()) {
                                    showLogOutError = true
                                }
                            } finally {
                                logOutInProgress = false
                            }
                        }
                    },
                    content = logOutConfirmButtonContent
                )
            },
            dismissButton = {
                TextButton(onClick = { showLogOutConfirm = false }, content = cancelButtonContent)
            },
            title = logOutConfirmationTitleContent,
            text = {
                Text(
                    stringResource(
                        if (isDemoMode) R.string.about_log_out_confirmation_body_demo
                        else R.string.about_log_out_confirmation_body
                    )
                )
            }
        )
    }

    // The error dialog has only an OK action, and both OK and an outside dismissal clear the flag.
    if (showLogOutError) {
        AlertDialog(
            onDismissRequest = { showLogOutError = false },
            confirmButton = {
                TextButton(onClick = { showLogOutError = false }, content = okButtonContent)
            },
            title = logOutErrorTitleContent,
            text = logOutErrorBodyContent
        )
    }
}
