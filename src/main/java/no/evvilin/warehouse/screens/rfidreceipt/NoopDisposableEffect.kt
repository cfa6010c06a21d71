/*
 * Effect result whose dispose does nothing, for effects that need no cleanup.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import androidx.compose.runtime.DisposableEffectResult

class NoopDisposableEffect : DisposableEffectResult {
    override fun dispose() {}
}
