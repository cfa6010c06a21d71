/*
 * Runs the RFID goods-receipt flow as a two-step Compose state machine: connect, then scan. On the
 * connect step, a scanned or typed code is parsed as a UUID. It is then used to prepare a local
 * read log, join the server session and fetch its lines, and success builds an RfidReceiptSession
 * and switches to scan. Separately, a reader controller exists whenever a device address is saved
 * and the permission gate is open. Its tag callback pushes raw reads into the current session
 * through atomic references and plays feedback alerts. Keyed effects carry reader state, settings,
 * network status and capabilities into the session, and session snapshots flow back into the
 * feedback engine, the screens and the settings panel.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.R
import no.evvilin.warehouse.RegisterTopBarActions
import no.evvilin.warehouse.homeless.BarcodeScanMode
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.NetworkState
import no.evvilin.warehouse.homeless.RfidReaderController
import no.evvilin.warehouse.homeless.RfidReaderSettings
import no.evvilin.warehouse.homeless.RfidReaderState
import no.evvilin.warehouse.homeless.RfidTagRead
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.EvviLinBarcodeReader
import no.evvilin.warehouse.homeless.createHoneywellRfidReader
import no.evvilin.warehouse.homeless.rememberNetworkState
import no.evvilin.warehouse.homeless.rfidReaderPermissions
import no.evvilin.warehouse.homeless.rfidReaderSettingsFlow
import no.evvilin.warehouse.screens.RfidScannerPickDevice
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

// Uses the debug stand-in reader when it is configured for this address, otherwise a Honeywell reader.
private fun createRfidReader(
    ctx: Context,
    bleDeviceAddress: String,
    onTags: (List<RfidTagRead>) -> Unit,
): RfidReaderController {
    // The reader source is read on each creation and the address must match exactly, so any other
    // saved address goes to the hardware factory.
    val readerSource = RfidDebugStandIns.readerSource
    if (readerSource != null && readerSource.address == bleDeviceAddress) {
        return readerSource.create(ctx, onTags)
    }
    return createHoneywellRfidReader(ctx, bleDeviceAddress, onTags)
}

/**
 * Receives goods by reading RFID tags.
 *
 *  - Connect step: reader pick (with bluetooth permissions) and joining a session by scanning its QR.
 *  - Scan step: per-SKU overview fed by tag reads, sound/vibration feedback and ending the session.
 *  - Settings panel reachable from the top bar in both steps.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun RfidReceiptHost(sbAuthMachinery: SBAuthMachinery, sharedBarcodeReaderController: HoneywellBarcodeReaderController?) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val scope = rememberCoroutineScope()

    // Keyed on the application context so the settings flow is built once rather than on every
    // recomposition.
    val settingsFlow = remember(appContext) { appContext.rfidReaderSettingsFlow() }
    // The null initial value marks settings as not yet loaded, and several effects below skip
    // their work until the first real value arrives.
    val settingsState = settingsFlow.collectAsState<RfidReaderSettings, RfidReaderSettings?>(initial = null)

    val permissionsState = rememberMultiplePermissionsState(rfidReaderPermissions())
    val networkState = rememberNetworkState()
    // One player per application context, released by the effect below when the host leaves
    // composition.
    val feedbackPlayer = remember(appContext) { RfidFeedbackPlayer(appContext) }

    DisposableEffect(feedbackPlayer) { onDispose { feedbackPlayer.release() } }

    var step by remember { mutableStateOf(RfidReceiptStep.Connect) }
    var session by remember { mutableStateOf<RfidReceiptSession?>(null) }
    var feedback by remember { mutableStateOf<RfidFeedback?>(null) }
    // While true, the barcode reader is disabled and a progress row is shown.
    var joining by remember { mutableStateOf(false) }
    // Holds a string resource id for the connect screen, and null hides the message.
    var connectMessage by remember { mutableStateOf<Int?>(null) }
    var pickingReader by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showEndDialog by remember { mutableStateOf(false) }
    // Bumped by the reconnect action to recreate the reader.
    var reconnectNonce by remember { mutableIntStateOf(0) }
    var reader by remember { mutableStateOf<RfidReaderController?>(null) }
    val readerDevice = settingsState.value?.bleDeviceAddress
    // Long-lived lambdas such as the reader callback and the offline loop read this, so they see
    // the newest settings without restarting.
    val currentSettings = rememberUpdatedState(settingsState.value)

    // The reader callback runs outside composition, so it reads session and feedback through these.
    val sessionRef = remember { AtomicReference<RfidReceiptSession?>(null) }
    val feedbackRef = remember { AtomicReference<RfidFeedback?>(null) }
    // Both refs are overwritten on every recomposition, so a session assigned inside the join
    // coroutine reaches the reader callback on the next recomposition.
    sessionRef.set(session)
    feedbackRef.set(feedback)

    // The gate is open when no device is saved, when the saved address is the simulated reader's,
    // or when every permission is granted. For example, a saved hardware address with bluetooth
    // permission denied gives false, which drops the reader and forces the picker.
    val canTalkToReader = readerDevice == null ||
        readerDevice == RfidDebugStandIns.readerSource?.address ||
        permissionsState.allPermissionsGranted

    // Clearing session also makes the keyed DisposableEffect below close the old session, and
    // feedback is cleared so a later session starts with a fresh engine.
    fun endSession() {
        session = null
        feedback = null
        showEndDialog = false
        step = RfidReceiptStep.Connect
    }

    fun join(code: String) {
        // Trimming and reformatting through UUID gives the canonical lowercase form. For example,
        // " 3F2504E0-4F89-11D3-9A0C-0305E82C3301 " becomes its lowercase form without spaces, and
        // anything unparsable stops here with no network call.
        val sessionId = runCatching { UUID.fromString(code.trim()).toString() }.getOrNull()
        if (sessionId == null) {
            connectMessage = R.string.rfid_receipt_not_rfid_code
            return
        }
        joining = true
        connectMessage = null
        scope.launch {
            // The log file is prepared on IO before the join, whatever the join outcome turns out
            // to be.
            withContext(Dispatchers.IO) { RfidReadLogFiles.prepare(appContext, sessionId) }
            // Null means the join or the lines request failed outright, as opposed to being
            // refused.
            val call = joinAndFetchLines(sbAuthMachinery, sessionId)
            // Cleared before branching, so every outcome re-enables the scanner.
            joining = false
            when (call) {
                null -> connectMessage = R.string.rfid_receipt_join_failed
                is RfidScanSessionCall.Refused -> connectMessage = refusalMessage(call.refusal)
                is RfidScanSessionCall.Ok -> {
                    val (info, lines) = call.value
                    // If settings have not loaded yet, defaults are used, and the settings effect
                    // below forwards the real values once they arrive.
                    val readSettings = currentSettings.value ?: RfidReaderSettings()
                    // Both lambdas capture sessionId: the first posts EPC batches and the second
                    // refetches the session lines.
                    val api = RfidReceiptSessionApi(
                        { reads -> postEpcBatch(sbAuthMachinery, sessionId, reads) },
                        { sbServerRestRfidLines(sbAuthMachinery, sessionId) },
                    )
                    val sink: RfidReadLogSink = RfidReadLogFile(RfidReadLogFiles.fileOf(appContext, sessionId))
                    // Build.MODEL passes the device model to the session.
                    session = RfidReceiptSession(info, lines, readSettings, api, sink, "2026-11-19-1 (20)", Build.MODEL)
                    // A new feedback engine per session, so no alert state carries over from an
                    // earlier one.
                    feedback = RfidFeedback()
                    step = RfidReceiptStep.Scan
                }
            }
        }
    }

    // Keep one reader alive for the configured device while permissions allow it. Re-runs when the
    // device, the permission gate or the reconnect counter changes.
    DisposableEffect(readerDevice, canTalkToReader, reconnectNonce) {
        // The empty onDispose satisfies the DisposableEffect contract when no reader is kept.
        if (readerDevice == null || !canTalkToReader) {
            reader = null
            onDispose { }
        } else {
            // A read plays an alert only if a session exists, addRawReads returns a non-null
            // result, the feedback engine returns an alert, and settings are loaded. Otherwise the
            // read stays silent.
            val created = createRfidReader(appContext, readerDevice) { reads ->
                sessionRef.get()?.addRawReads(reads)?.let { added ->
                    feedbackRef.get()?.onNewReads(added, System.currentTimeMillis())?.let { alert ->
                        currentSettings.value?.let { s ->
                            feedbackPlayer.play(alert, s.soundOn, s.vibrationOn)
                        }
                    }
                }
            }
            reader = created
            // The reader state is cleared before disconnecting, so the UI stops collecting from a
            // controller that is being torn down.
            onDispose {
                reader = null
                created.disconnect()
            }
        }
    }

    // Tells the active session whether the network is online and releases it when it goes away.
    val activeSession = session
    if (activeSession != null) {
        // Keyed on the network value, so each online or offline change relaunches and reports the
        // new boolean.
        LaunchedEffect(activeSession, networkState.value) {
            activeSession.onNetworkOnline(networkState.value == NetworkState.ONLINE)
        }
        DisposableEffect(activeSession) {
            // Runs when the session object is replaced or cleared, or when the host leaves
            // composition.
            onDispose { activeSession.close() }
        }
    }

    // Connection settings are reached from the top-bar action in both the connect and scan screens.
    RegisterTopBarActions {
        IconButton(onClick = { showSettings = true }) { ComposableSingletonsRfidReceiptHost.settingsIcon() }
    }

    // Without a reader these default to DISCONNECTED, null info, unknown mask support and no power
    // rejection.
    val readerState = reader?.state?.collectAsState()?.value ?: RfidReaderState.DISCONNECTED
    val readerInfo = reader?.info?.collectAsState()?.value
    val maskSupported = reader?.maskSupported?.collectAsState()?.value
    val powerRejected = reader?.powerRejected?.collectAsState()?.value ?: false
    // Session state is also needed outside the scan branch, for the read mask and the settings
    // panel.
    val readerSignal = activeSession?.state?.collectAsState()?.value

    // Push the saved power and the session's read mask to the live reader.
    val currentPower = settingsState.value?.powerDbm
    val currentMask = readerSignal?.readMask
    // Nothing is pushed until power is loaded, and a null mask is sent as empty.
    LaunchedEffect(reader, currentPower, currentMask) {
        currentPower?.let { reader?.setReadParams(it, currentMask.orEmpty()) }
    }
    // Forward new/changed settings to the active session.
    LaunchedEffect(activeSession, settingsState.value) {
        // Skips until settings are loaded.
        val current = settingsState.value ?: return@LaunchedEffect
        activeSession?.setReadSettings(current)
    }
    // Re-evaluate once capabilities are known for the active reader.
    LaunchedEffect(activeSession, readerInfo) {
        if (readerInfo != null) {
            // The saved device address is passed along with the reported reader info.
            activeSession?.onReaderInfo(settingsState.value?.bleDeviceAddress, readerInfo)
        }
    }
    LaunchedEffect(activeSession, maskSupported) {
        maskSupported?.let { activeSession?.onMaskSupported(it) }
    }
    // The key is the boolean itself, so only transitions into or out of READING relaunch the
    // effect.
    LaunchedEffect(activeSession, readerState == RfidReaderState.READING) {
        activeSession?.onReading(readerState == RfidReaderState.READING)
    }

    // The scan UI needs both the Scan step and a live session; in every other case the connect
    // screen is shown.
    if (step != RfidReceiptStep.Connect && activeSession != null) {
        // Keep the screen on while the scan session is open; released when it closes.
        val hostView = LocalView.current
        DisposableEffect(hostView) {
            hostView.keepScreenOn = true
            onDispose { hostView.keepScreenOn = false }
        }

        val sessionState by activeSession.state.collectAsState()
        // The overview is recomputed only when one of the four inputs changes.
        val overview = remember(sessionState.lines, sessionState.skuCounts, sessionState.offReceiptCount, sessionState.unknownCount) {
            RfidReceiptOverview.of(sessionState.lines.lines, sessionState.skuCounts, sessionState.offReceiptCount, sessionState.unknownCount)
        }
        val signalSummary = remember(sessionState.signal) { RfidSignalSummary.of(sessionState.signal) }

        // Feed every snapshot to the feedback engine and play whatever it returns.
        val activeFeedback = feedback
        // Lines that share a skuId are summed, so the expected count covers all of them.
        val feedbackSnapshot = RfidFeedbackSnapshot(
            sessionState.skuCounts,
            sessionState.lines.lines.groupBy { it.skuId }.mapValues { (_, skuLines) -> skuLines.mapNotNull { it.quantityToReceive }.reduceOrNull { total, qty -> total + qty } },
            sessionState.offReceiptCount,
            sessionState.unknownCount,
            readerState,
            sessionState.refusal,
            sessionState.unsentCount,
            sessionState.offlineSinceMs,
        )
        // In the snapshot, an SKU with lines of quantity 3, null and 5 expects 8. An SKU whose
        // lines all have null quantity maps to null. The loop below reads this holder so it always
        // samples the newest snapshot.
        val latestFeedbackSnapshot = rememberUpdatedState(feedbackSnapshot)
        // Relaunches when the snapshot or the feedback engine changes, and plays an alert only
        // once settings are loaded.
        LaunchedEffect(feedbackSnapshot, activeFeedback) {
            activeFeedback?.onSnapshot(feedbackSnapshot, System.currentTimeMillis())?.let { alert ->
                currentSettings.value?.let { s -> feedbackPlayer.play(alert, s.soundOn, s.vibrationOn) }
            }
        }
        // While offline, re-sample the latest snapshot every second so repeated alerts can fire;
        // stops once the session is back online.
        LaunchedEffect(activeFeedback, sessionState.offlineSinceMs != null) {
            // The key flips to true when the session goes offline, which starts the loop, and
            // going back online relaunches the effect, which returns here.
            if (sessionState.offlineSinceMs == null) return@LaunchedEffect
            while (true) {
                delay(1_000)
                activeFeedback?.onSnapshot(latestFeedbackSnapshot.value, System.currentTimeMillis())?.let { alert ->
                    currentSettings.value?.let { s -> feedbackPlayer.play(alert, s.soundOn, s.vibrationOn) }
                }
                // sessionState is a delegated state, so this reads the current value and ends the
                // loop once the session is online.
                if (sessionState.offlineSinceMs == null) break
            }
        }

        val refusal = sessionState.refusal
        // A refused session replaces the scan screen, and its back button returns to connect
        // through endSession.
        if (refusal != null) {
            RfidReceiptRefusalScreen(
                refusal = refusal,
                onBack = { endSession() },
            )
        } else {
            // Leaving a session with unsent tags asks for confirmation first.
            BackHandler {
                // With zero unsent tags the session ends at once, otherwise the dialog asks first.
                if (sessionState.unsentCount > 0) showEndDialog = true else endSession()
            }

            // The reconnect callback bumps the nonce, which makes the reader DisposableEffect
            // dispose the old controller and create a new one.
            RfidReceiptScanScreen(
                sessionState,
                overview,
                readerState,
                signalSummary,
                { reconnectNonce++ },
                {
                    if (sessionState.unsentCount > 0) {
                        showEndDialog = true
                    } else {
                        endSession()
                    }
                },
            )
        }

        if (showEndDialog) {
            // The message shows the current unsent count, and confirming ends the session
            // regardless.
            AlertDialog(
                onDismissRequest = { showEndDialog = false },
                title = ComposableSingletonsRfidReceiptHost.endUnsentTitle,
                text = { Text(stringResource(R.string.rfid_receipt_end_unsent_message, sessionState.unsentCount)) },
                confirmButton = {
                    TextButton(onClick = { endSession() }, content = ComposableSingletonsRfidReceiptHost.endAnywayButtonText)
                },
                dismissButton = {
                    TextButton(onClick = { showEndDialog = false }, content = ComposableSingletonsRfidReceiptHost.cancelButtonText)
                },
            )
        }
    } else {
        // The picker is forced when no device is saved or the permission gate is closed, not only
        // when the user asked to switch reader.
        RfidReceiptConnectScreen(
            permissionsGranted = permissionsState.allPermissionsGranted,
            onRequestPermissions = { permissionsState.launchMultiplePermissionRequest() },
            joining = joining,
            message = connectMessage,
            sharedBarcodeReaderController = sharedBarcodeReaderController,
            pickingReader = pickingReader || readerDevice == null || !canTalkToReader,
            onScan = { code -> join(code) },
            onReaderPicked = { address ->
                scope.launch { setRfidReaderAddress(appContext, address) }
                pickingReader = false
            },
        )
    }

    // The count of earlier read logs shown in the settings panel.
    var earlierLogCount by remember { mutableIntStateOf(0) }
    // Null without a session, in which case the lookup below runs with a null id.
    val sessionId = readerSignal?.join?.id
    LaunchedEffect(showSettings, sessionId) {
        if (showSettings) {
            earlierLogCount = withContext(Dispatchers.IO) {
                // File listing runs on IO, only while the panel is open, and again if the session
                // id changes.
                RfidReadLogFiles.earlier(appContext, sessionId).size
            }
        }
    }

    if (showSettings) {
        // The panel is not shown until settings have loaded.
        settingsState.value?.let { activeSettings ->
            val status = readerSignal?.let {
                // Status exists only with a session. Only an explicit false for mask support is
                // reported as unsupported, so an unknown value is not.
                RfidReadingStatus(
                    RfidSignalSummary.of(it.signal),
                    maskSupported == false,
                    powerRejected,
                    it.rawReadCount,
                )
            }
            RfidScanSettingsPanel(
                activeSettings,
                status,
                earlierLogCount,
                { transform -> scope.launch { applyRfidReaderSettings(appContext, transform) } },
                {
                    scope.launch {
                        // The flush runs before sharing in the same coroutine, so the shared file
                        // includes buffered reads.
                        activeSession?.flushLog()
                        shareLogs(appContext, listOfNotNull(sessionId?.let { RfidReadLogFiles.fileOf(appContext, it) }))
                    }
                },
                { scope.launch { shareLogs(appContext, RfidReadLogFiles.earlier(appContext, sessionId)) } },
                {
                    // Ends the scan, then lets the user switch reader.
                    showSettings = false
                    // The panel closes first, then endSession resets to connect, and pickingReader
                    // opens the picker there.
                    endSession()
                    pickingReader = true
                },
                { showSettings = false },
            )
        }
    }
}

/**
 * The lines are fetched only after a successful join. A transport failure in either call gives
 * null, and a refusal from either call is returned unchanged, so the caller tells them apart.
 */
private suspend fun joinAndFetchLines(
    sbAuthMachinery: SBAuthMachinery,
    sessionId: String,
): RfidScanSessionCall<Pair<RfidScanSessionJoinInfo, RfidScanSessionLines>>? = withContext(Dispatchers.IO) {
    val joined = sbServerRestRfidJoin(sbAuthMachinery, sessionId).getOrNull() ?: return@withContext null
    when (joined) {
        is RfidScanSessionCall.Ok -> {
            when (val lines = sbServerRestRfidLines(sbAuthMachinery, sessionId).getOrNull() ?: return@withContext null) {
                is RfidScanSessionCall.Ok -> RfidScanSessionCall.Ok(joined.value to lines.value)
                is RfidScanSessionCall.Refused -> lines
            }
        }
        is RfidScanSessionCall.Refused -> joined
    }
}

// Shares the given log files that still exist.
internal suspend fun shareLogs(context: Context, files: List<File>) {
    // Existence checks run on IO, and files already removed are dropped before sharing.
    val existing = withContext(Dispatchers.IO) { files.filter { it.exists() } }
    RfidReadLogFiles.share(context, existing)
}

/**
 * An exhaustive mapping from each refusal to its message resource, shared by the connect message
 * and the refusal screen.
 */
private fun refusalMessage(refusal: RfidScanSessionRefusal): Int = when (refusal) {
    RfidScanSessionRefusal.Ended -> R.string.rfid_receipt_refusal_ended
    RfidScanSessionRefusal.NotFound -> R.string.rfid_receipt_refusal_not_found
    RfidScanSessionRefusal.Full -> R.string.rfid_receipt_refusal_full
    RfidScanSessionRefusal.WrongScope -> R.string.rfid_receipt_refusal_wrong_scope
}

@Composable
private fun RfidReceiptRefusalScreen(refusal: RfidScanSessionRefusal, onBack: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(refusalMessage(refusal)), style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(24.dp))
        Button(onClick = onBack, content = ComposableSingletonsRfidReceiptHost.backToConnectButtonText)
    }
}

/**
 * Connect step: either the reader picker ([pickingReader]) or the prompt to scan the session QR
 * with the shared barcode reader.
 */
@Composable
private fun RfidReceiptConnectScreen(
    permissionsGranted: Boolean,
    onRequestPermissions: () -> Unit,
    joining: Boolean,
    message: Int?,
    sharedBarcodeReaderController: HoneywellBarcodeReaderController?,
    pickingReader: Boolean,
    onScan: (String) -> Unit,
    onReaderPicked: (address: String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The picker and the QR prompt never show together.
        if (pickingReader) {
            RfidReaderPicker(permissionsGranted, onRequestPermissions, onReaderPicked)
        } else {
            Text(stringResource(R.string.rfid_receipt_scan_qr), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.rfid_receipt_scan_qr_hint), style = MaterialTheme.typography.bodyLarge)
            // Reads the session QR with the shared Honeywell barcode reader.
            EvviLinBarcodeReader(
                sharedBarcodeReaderController,
                !joining,
                BarcodeScanMode.AUTOMATIC,
            ) { barcode, ctrl ->
                if (runCatching { UUID.fromString(barcode.trim()) }.isSuccess) ctrl.notifyGoodRead()
                else ctrl.notifyBadRead() // not a session id
                // Every barcode reaches onScan, including invalid ones, so join shows the
                // not-an-RFID-code message after the bad-read signal.
                onScan(barcode)
            }
            // Manual entry goes through the same onScan path as scanned codes.
            RfidDebugStandIns.SessionIdEntry(onScan)
            if (joining) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.padding(4.dp))
                    Text(stringResource(R.string.rfid_receipt_joining))
                }
            }
            message?.let {
                Text(stringResource(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/**
 * Picks the reader to connect to: lists scanned bluetooth devices once permissions are granted,
 * plus the simulated reader when a debug stand-in is available.
 */
@Composable
private fun RfidReaderPicker(
    permissionsGranted: Boolean,
    onRequestPermissions: () -> Unit,
    onReaderPicked: (address: String) -> Unit,
) {
    val context = LocalContext.current
    // Ask for the permissions right away when the picker opens.
    LaunchedEffect(Unit) { if (!permissionsGranted) onRequestPermissions() }
    Text(stringResource(R.string.rfid_receipt_choose_reader_title), style = MaterialTheme.typography.titleLarge)

    // Entry for the simulated reader; null when no stand-in is available.
    val readerSource = RfidDebugStandIns.readerSource
    // A label paired with a click action, reused by both branches below, and null leaves the
    // simulated entry out.
    val debugEntry = readerSource?.let {
        stringResource(R.string.rfid_receipt_simulated_reader) to { onReaderPicked(it.address) }
    }

    if (permissionsGranted) {
        // The picked device's deviceId is saved as the reader address.
        RfidScannerPickDevice(context, debugEntry) { device -> onReaderPicked(device.deviceId) }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.rfid_permission_denied))
            debugEntry?.let { (label, onClick) ->
                OutlinedButton(onClick = onClick) { Text(label) }
            }
        }
    }
}
