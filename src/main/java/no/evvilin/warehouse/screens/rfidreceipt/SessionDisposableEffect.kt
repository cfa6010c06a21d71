/*
 * Closes the receipt session when the owning Compose effect leaves composition.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import androidx.compose.runtime.DisposableEffectResult

class SessionDisposableEffect(
    private val session: RfidReceiptSession
) : DisposableEffectResult {
    override fun dispose() {
        session.close()
    }
}
