package no.evvilin.warehouse.screens.rfidreceipt

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Clears the view's keep-screen-on flag when disposed. */
class KeepScreenOnDisposableEffect(
    private val view: View
) : DisposableEffectResult {
    /**
     * Only clears the flag and never restores an earlier value.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
