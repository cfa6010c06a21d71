package no.evvilin.warehouse.homeless

import kotlinx.coroutines.flow.StateFlow

interface RfidReaderController {
    /**
     * StateFlow always holds a value, so new collectors get the current state and info at once.
     */
    val state: StateFlow<RfidReaderState>
    val info: StateFlow<RfidReaderInfo?>

    /** Whether the reader supports the EPC read mask. */
    val maskSupported: StateFlow<Boolean?>

    /** Whether the reader rejected the requested power setting. */
    val powerRejected: StateFlow<Boolean>

    /** Apply read parameters: power in dBm and EPC read-mask hex. */
    fun setReadParams(powerDbm: Int, maskHex: String)

    fun disconnect()
}
