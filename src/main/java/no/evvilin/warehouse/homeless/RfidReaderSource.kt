package no.evvilin.warehouse.homeless

import android.content.Context

/**
 * A pluggable RFID connection strategy: the reader address and a factory that builds the matching
 * [RfidReaderController].
 */
class RfidReaderSource(
    val address: String,
    val create: (Context, (List<RfidTagRead>) -> Unit) -> RfidReaderController,
)
