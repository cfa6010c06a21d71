/*
 * Wraps a Honeywell RFID reader reached over Bluetooth LE behind an RfidReaderController. The
 * factory returns at once in CONNECTING, and the manager's callbacks then connect, create and
 * configure the reader, and start or stop reading with the hardware trigger. setReadParams stores
 * the requested power and mask under settingsLock, and they are applied either on a single-thread
 * worker or when a trigger press starts reading. Tag callbacks read the applied values under the
 * same lock, so each RfidTagRead carries the settings in force. After disconnect() marks the
 * controller disposed, a manager that finishes creation later is disconnected immediately.
 */
package no.evvilin.warehouse.homeless

import android.content.Context
import com.honeywell.rfidservice.EventListener
import com.honeywell.rfidservice.ReaderVolume
import com.honeywell.rfidservice.RfidManager
import com.honeywell.rfidservice.rfid.OnTagReadListener
import com.honeywell.rfidservice.rfid.Region
import com.honeywell.rfidservice.rfid.RfidReader
import com.honeywell.rfidservice.rfid.RfidReaderException
import com.honeywell.rfidservice.rfid.TagReadData
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * When false, startReading ignores any wanted mask and always does a plain read, so maskSupported
 * stays null.
 */
private const val READ_WITH_MASK = true
/** Antenna read power is set in hundredths of a dBm. */
private const val POWER_UNITS_PER_DBM = 100

/**
 * Runs on each newly created reader before its tag listener is set.
 */
private fun configureReader(manager: RfidManager, reader: RfidReader) {
    reader.region = Region.Europe
    manager.setReaderVolume(ReaderVolume.MUTE)
}

/**
 * Each getter is wrapped separately, so one failure leaves only that field null (or the power list
 * empty) rather than losing the snapshot; powerRaw holds raw readPower values, e.g. 2000 for 20
 * dBm.
 */
private fun readerInfoOf(reader: RfidReader): RfidReaderInfo =
    RfidReaderInfo(
        hardwareVersion = runCatching { reader.hardwareVersion }.getOrNull(),
        softwareVersion = runCatching { reader.softwareVersion }.getOrNull(),
        powerRaw = runCatching { reader.antennaPower.map { it.readPower } }.getOrElse { emptyList() },
        gen2Session = runCatching { reader.session.name }.getOrNull(),
        profile = runCatching { reader.profile }.getOrNull(),
    )

fun createHoneywellRfidReader(
    ctx: Context,
    bleDeviceAddress: String,
    onTags: (List<RfidTagRead>) -> Unit,
): RfidReaderController {

    val state = MutableStateFlow(RfidReaderState.CONNECTING)
    val info = MutableStateFlow<RfidReaderInfo?>(null)
    val maskSupported = MutableStateFlow<Boolean?>(null)
    val powerRejected = MutableStateFlow(false)
    val disposed = AtomicBoolean(false)
    // Written from manager callbacks; reader is set only after configuration and cleared on device
    // disconnect, and triggers are ignored while it is null.
    var manager: RfidManager? = null
    var reader: RfidReader? = null
    var eventListener: EventListener? = null
    val settingsLock = Any()
    val settingsWriter = Executors.newSingleThreadExecutor()

    // The wanted values are what the caller asked for, while appliedPower and currentReadMask are
    // what the reader accepted; all four are guarded by settingsLock.
    var wantedPower: Int? = null
    var wantedMaskHex: String? = null
    var appliedPower: Int? = null
    var currentReadMask: String? = null

    // Caller must hold settingsLock.
    fun applyPower(activeReader: RfidReader) {
        // Nothing is written before setReadParams has been called, and an unchanged value is
        // skipped, e.g. wanting 20 after 20 was applied returns without touching the antennas.
        val power = wantedPower ?: return
        if (power == appliedPower) return
        try {
            val antennas = activeReader.antennaPower
            // Every antenna gets the same value, e.g. 20 dBm becomes readPower 2000.
            antennas.forEach { it.readPower = power * POWER_UNITS_PER_DBM }
            // Read, modify and write back the whole array.
            activeReader.antennaPower = antennas
            appliedPower = power
            powerRejected.value = false
        } catch (exception: RfidReaderException) {
            // Keep the previously applied power.
            powerRejected.value = true
        }
    }

    fun startReading(activeReader: RfidReader) {
        synchronized(settingsLock) {
            applyPower(activeReader)
            // An empty mask string means no filtering.
            val mask = wantedMaskHex?.takeIf { READ_WITH_MASK && it.isNotEmpty() }
            // The mask is matched from the EPC's start (address 0 of the EPC bank's filter); a reader
            // that cannot mask refuses it and reads every tag.
            val masked = mask != null && activeReader.readWithMaskEPC(mask, 0)
            // Set only when a mask was attempted, so the flag stays null until the first masked
            // trigger press.
            if (mask != null) maskSupported.value = masked
            // Cleared on fallback so tags from a plain read() are not labelled with a mask.
            currentReadMask = if (masked) mask else null
            if (!masked) activeReader.read()
        }
    }

    RfidManager.create(ctx, object : RfidManager.CreatedCallback {
        override fun onCreated(created: RfidManager) {
            manager = created
            // disconnect() ran before creation finished and found no manager to disconnect, so it
            // is done here.
            if (disposed.get()) {
                created.disconnect()
                return
            }

            val listener = object : EventListener {
                override fun onDeviceConnected(device: Any?) {
                    created.createReader()
                }

                override fun onDeviceDisconnected(device: Any?) {
                    // Clearing reader turns later triggers and queued power writes into no-ops;
                    // once disposed, the state flow keeps its last value.
                    reader = null
                    info.value = null
                    if (!disposed.get()) {
                        state.value = RfidReaderState.DISCONNECTED
                    }
                }

                override fun onReaderCreated(success: Boolean, candidate: RfidReader?) {
                    if (candidate == null || !candidate.available() || !candidate.isHonReader) {
                        state.value = RfidReaderState.FAILED
                        return
                    }

                    configureReader(created, candidate)
                    candidate.setOnTagReadListener(object : OnTagReadListener {
                        override fun onTagRead(tags: Array<TagReadData>) {
                            // Both values are taken under one lock, so a batch never pairs a power
                            // and a mask from different applications.
                            val (power, mask) = synchronized(settingsLock) {
                                appliedPower to currentReadMask
                            }
                            onTags(
                                tags.map {
                                    RfidTagRead(
                                        epcHex = it.epcHexStr.uppercase(Locale.ROOT),
                                        rssi = it.rssi,
                                        antenna = it.antenna,
                                        powerDbm = power,
                                        maskHex = mask,
                                    )
                                }
                            )
                        }
                    })
                    // Resetting appliedPower forces the wanted power onto this new reader even if
                    // it equals the previous reader's; reader is published last, so the worker
                    // cannot see it before info and power are set.
                    synchronized(settingsLock) {
                        appliedPower = null
                        info.value = readerInfoOf(candidate)
                        applyPower(candidate)
                        reader = candidate
                    }

                    state.value = RfidReaderState.CONNECTED
                }

                override fun onRfidTriggered(triggered: Boolean) {
                    val activeReader = reader ?: return

                    // A press applies the settings and starts reading, and a release stops reading
                    // and returns to CONNECTED.
                    if (triggered) {
                        startReading(activeReader)
                        state.value = RfidReaderState.READING
                    } else {
                        activeReader.stopRead()
                        state.value = RfidReaderState.CONNECTED
                    }
                }
            }
            eventListener = listener
            created.addEventListener(listener)

            // A synchronous connect failure is reported as FAILED; otherwise progress arrives
            // through onReaderCreated.
            if (!created.connect(bleDeviceAddress)) {
                state.value = RfidReaderState.FAILED
            }
        }
    })

    return object : RfidReaderController {
        override val state: StateFlow<RfidReaderState> = state
        override val info: StateFlow<RfidReaderInfo?> = info
        override val maskSupported: StateFlow<Boolean?> = maskSupported
        override val powerRejected: StateFlow<Boolean> = powerRejected

        override fun setReadParams(powerDbm: Int, maskHex: String) {
            synchronized(settingsLock) {
                // Out-of-range values are clamped, e.g. 35 becomes 30 and 5 becomes 10.
                wantedPower = powerDbm.coerceIn(10, 30)
                wantedMaskHex = maskHex
            }
            // The worker may already be shut down after disconnect().
            runCatching {
                settingsWriter.execute {
                    synchronized(settingsLock) {
                        val activeReader = reader
                        // While reading, the power write is skipped; the next trigger press
                        // applies it through startReading, which is also the only place a new mask
                        // takes effect.
                        if (activeReader != null && state.value != RfidReaderState.READING) {
                            applyPower(activeReader)
                        }
                    }
                }
            }
        }

        override fun disconnect() {
            disposed.set(true)
            settingsWriter.shutdown()
            // If the manager does not exist yet, the disposed check in onCreated disconnects it
            // when it arrives.
            val activeManager = manager ?: return
            eventListener?.let(activeManager::removeEventListener)
            activeManager.disconnect()
        }
    }
}
