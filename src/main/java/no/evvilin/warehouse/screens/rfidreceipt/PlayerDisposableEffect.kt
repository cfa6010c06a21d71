/*
 * Releases the feedback player when the owning Compose effect leaves composition.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import androidx.compose.runtime.DisposableEffectResult

class PlayerDisposableEffect(
    private val player: RfidFeedbackPlayer
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
