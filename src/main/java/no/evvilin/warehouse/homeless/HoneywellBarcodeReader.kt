/*
 * Drives a Honeywell scanner through the AIDC SDK and exposes it as a controller whose scanning is
 * armed by stacked registrations. createHoneywellBarcodeReader obtains the manager and reader
 * asynchronously, configures symbologies, disables the trigger, and sends each decoded barcode
 * only to the most recently added registration. Each setScannerEnabled call pushes a registration,
 * applies manual or automatic trigger mode through applyScannerMode, and returns a stop function
 * that removes it and either shuts the engine down or reapplies the newly exposed registration's
 * mode. The composable re-registers when its inputs change and on every lifecycle resume.
 */
package no.evvilin.warehouse.homeless

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.honeywell.aidc.AidcManager
import com.honeywell.aidc.BarcodeFailureEvent
import com.honeywell.aidc.BarcodeReadEvent
import com.honeywell.aidc.BarcodeReader
import com.honeywell.aidc.ScannerUnavailableException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Applied once when the reader is created. It enables the listed symbologies, check digit
 * transmission for UPC-A and EAN-13, and good and bad read notifications, and turns browser launch
 * off.
 */
fun barcodeScanProps(): Map<String, Any> = mapOf(
    "DEC_CODE128_ENABLED" to true,
    "DEC_GS1_128_ENABLED" to true,
    "DEC_QR_ENABLED" to true,
    "DEC_CODE39_ENABLED" to true,
    "DEC_DATAMATRIX_ENABLED" to true,
    "DEC_UPCA_ENABLE" to true,
    "DEC_UPCA_CHECK_DIGIT_TRANSMIT" to true,
    "DEC_EAN13_ENABLED" to true,
    "DEC_EAN13_CHECK_DIGIT_TRANSMIT" to true,
    "DEC_AZTEC_ENABLED" to true,
    "DEC_CODABAR_ENABLED" to true,
    "DEC_I25_ENABLED" to true,
    "DEC_PDF417_ENABLED" to true,
    "DEC_WINDOW_MODE" to true,
    "NTF_GOOD_READ_ENABLED" to true,
    "NTF_BAD_READ_ENABLED" to true,
    "DPR_LAUNCH_BROWSER" to false,
)

/**
 * Creates a [HoneywellBarcodeReaderController] backed by the Honeywell scanner SDK.
 *
 * The barcode reader is created asynchronously. [setScannerEnabled] returns a no-op stop until
 * the reader is ready. Scan callbacks only run while [setScannerEnabled] is active.
 */
fun createHoneywellBarcodeReader(
    ctx: Context,
    settings: BarcodeScanSettings = BarcodeScanSettings(),
    onScanError: (String) -> Unit = {},
): HoneywellBarcodeReaderController {
    // Shared by the lambdas below. It is null until the create callback runs and again after
    // dispose, and while it is null setScannerEnabled returns a no-op stop.
    var barcodeReader: BarcodeReader? = null
    // Used as a stack: the last entry receives scans and decides the mode. The copy-on-write list
    // lets the listener read it while entries are added or removed.
    val registrations = CopyOnWriteArrayList<ScanRegistration>()
    // Each registration gets a unique id, so a stop call removes exactly its own entry even if the
    // same callback was registered twice.
    val ids = AtomicLong(0)
    val disposed = AtomicBoolean(false)

    var aidcManager: AidcManager? = null
    AidcManager.create(ctx) { manager ->
        aidcManager = manager

        // If dispose already ran before the SDK called back, the manager is closed and no reader
        // is created.
        if (disposed.get()) {
            manager.close()
            return@create
        }

        val reader = manager.createBarcodeReader()
        barcodeReader = reader
        reader.setProperties(barcodeScanProps())
        // The trigger stays disabled until a registration applies a mode.
        reader.setProperty("TRIG_CONTROL_MODE", "disable")

        reader.addBarcodeListener(object : BarcodeReader.BarcodeListener {
            override fun onBarcodeEvent(barcode: BarcodeReadEvent) {
                // With no registration, decoded data is dropped.
                val active = registrations.lastOrNull() ?: return
                active.onScan?.invoke(barcode.barcodeData)
            }

            override fun onFailureEvent(err: BarcodeFailureEvent) {
                onScanError(err.toString())
            }
        })

        try {
            // A claim failure is reported rather than thrown. applyScannerMode claims again on
            // every registration.
            reader.claim()
        } catch (e: ScannerUnavailableException) {
            onScanError(e.toString())
        }
    }

    return HoneywellBarcodeReaderController(
        notifyGoodRead = { barcodeReader?.notify("goodRead") },
        notifyBadRead = { barcodeReader?.notify("badRead") },
        setScannerEnabled = { mode, onScan ->
            val manager = barcodeReader
            if (manager == null) {
                {}
            } else {
                val id = ids.incrementAndGet()
                val activeMode = mode ?: settings.mode
                registrations.add(ScanRegistration(id = id, mode = activeMode, onScan = onScan))
                applyScannerMode(
                    reader = manager,
                    onError = onScanError,
                    settings = settings,
                    mode = activeMode,
                )

                // Stop logic, for example: A (AUTOMATIC) is registered, then B (MANUAL). Stopping
                // B exposes A, so AUTOMATIC is reapplied. Stopping A while B is still on top
                // leaves MANUAL in place, because wasActive is false.
                val unsubscribe = {
                    val wasActive = registrations.lastOrNull()?.id == id
                    registrations.removeAll { it.id == id }
                    val restored = registrations.lastOrNull()
                    if (restored == null) {
                        // When the last registration is gone, scanning, aimer and light are turned
                        // off and the trigger is disabled again, matching the state right after
                        // creation.
                        manager.decode(false)
                        manager.aim(false)
                        manager.light(false)
                        manager.setProperty("TRIG_CONTROL_MODE", "disable")
                    } else if (wasActive && restored.mode != activeMode) {
                        applyScannerMode(
                            reader = manager,
                            onError = onScanError,
                            settings = settings,
                            mode = restored.mode,
                        )
                    }
                }

                unsubscribe
            }
        },
        dispose = {
            disposed.set(true)
            barcodeReader?.release()
            barcodeReader?.close()
            barcodeReader = null
            aidcManager?.close()
            aidcManager = null
        },
    )
}

/**
 * Claims the reader, then switches it between hardware-trigger one-shot scanning and
 * software-driven continuous scanning.
 */
private fun applyScannerMode(
    reader: BarcodeReader,
    onError: (String) -> Unit,
    settings: BarcodeScanSettings,
    mode: BarcodeScanMode,
) {
    try {
        reader.claim()
    } catch (e: ScannerUnavailableException) {
        onError(e.toString())
    }
    when (mode) {
        // Any running continuous scan is stopped first, then the hardware trigger takes over for
        // single scans.
        BarcodeScanMode.MANUAL -> {
            reader.decode(false)
            reader.aim(false)
            reader.light(false)
            reader.setProperties(
                mapOf(
                    "TRIG_CONTROL_MODE" to "autoControl",
                    "TRIG_SCAN_MODE" to "oneShot",
                    "TRIG_SCAN_SAME_SYMBOL_TIMEOUT_ENABLED" to false,
                )
            )
        }
        // The app drives the trigger. The same-symbol timeout suppresses repeat reads of one code
        // within settings.sameSymbolTimeoutMs.
        BarcodeScanMode.AUTOMATIC -> {
            reader.setProperties(
                mapOf(
                    "TRIG_CONTROL_MODE" to "clientControl",
                    "TRIG_SCAN_MODE" to "continuous",
                    "TRIG_SCAN_SAME_SYMBOL_TIMEOUT_ENABLED" to true,
                    "TRIG_SCAN_SAME_SYMBOL_TIMEOUT" to settings.sameSymbolTimeoutMs,
                )
            )
            // Reset the scan engine before starting continuous scanning
            reader.decode(false)
            reader.aim(false)
            reader.light(false)
            // Aimer, light and decoding are switched back on only after the properties above are
            // set and the engine has been reset.
            reader.aim(true)
            reader.light(true)
            reader.decode(true)
        }
    }
}

/**
 * Composable that keeps an optional [controller] armed for barcode scans while [scannerEnabled] is true.
 */
@Composable
fun EvviLinBarcodeReader(
    controller: HoneywellBarcodeReaderController?,
    scannerEnabled: Boolean,
    mode: BarcodeScanMode? = null,
    onScan: (data: String, controller: HoneywellBarcodeReaderController) -> Unit,
) {
    // Incremented on each ON_RESUME. Because it is a key of the second effect, returning to the
    // foreground stops the current registration and registers again.
    val resumeTick = remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Keeps the latest onScan lambda reachable, so a new lambda does not restart the effect.
    val currentOnScan = rememberUpdatedState(onScan)

    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                resumeTick.value++
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    DisposableEffect(controller, scannerEnabled, mode, resumeTick.value) {
        // A missing controller or a disabled scanner registers nothing.
        if (controller == null || !scannerEnabled) {
            onDispose {}
        } else {
            // If the reader is not ready yet, this returns a no-op stop and nothing is registered
            // until one of the effect's keys changes.
            val stop = controller.setScannerEnabled(mode) { data ->
                currentOnScan.value(data, controller)
            }
            // Leaving composition or changing a key removes this registration from the stack.
            onDispose { stop() }
        }
    }
}
