/*
 * Disconnects the RFID reader and clears the shared reader state when the owning Compose effect is
 * disposed.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import no.evvilin.warehouse.homeless.RfidReaderController

class ControllerDisposableEffect(
    private val controller: RfidReaderController,
    private val readerState: MutableState<RfidReaderController?>
) : DisposableEffectResult {
    override fun dispose() {
        controller.disconnect()
        // Cleared after disconnecting so the shared state no longer holds the disconnected
        // controller.
        readerState.value = null
    }
}
