package no.evvilin.warehouse.screens.rfidreceipt

import androidx.compose.runtime.Composable
import no.evvilin.warehouse.homeless.RfidReaderSource

/**
 * Debug stand-ins: no reader source, and a session-id entry that shows nothing.
 */
internal object RfidDebugStandIns {
    val readerSource: RfidReaderSource? = null

    /** Stand-in for the session-id entry; renders nothing and never calls [onSubmit]. */
    @Composable
    fun SessionIdEntry(onSubmit: (String) -> Unit) {
    }
}
