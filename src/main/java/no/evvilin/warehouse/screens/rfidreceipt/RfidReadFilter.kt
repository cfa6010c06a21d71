package no.evvilin.warehouse.screens.rfidreceipt

import no.evvilin.warehouse.homeless.RfidTagRead

/**
 * Decides which tag reads are kept: a read is kept when its EPC is accepted by the
 * [RfidReceiptEpcPrefixes].
 */
class RfidReadFilter(private val prefixes: RfidReceiptEpcPrefixes) {

    /**
     * Only the EPC decides; a read whose EPC the prefixes reject is dropped.
     */
    fun keep(read: RfidTagRead): Boolean = prefixes.accepts(read.epcHex)

    /**
     * The mask of the prefixes, as hex.
     */
    val maskHex: String
        get() = prefixes.maskHex
}
