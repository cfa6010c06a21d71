package no.evvilin.warehouse.screens.rfidreceipt

/**
 * Svar fra en skannesesjonsfunksjon: enten en verdi eller en avvisning.
 */
sealed interface RfidScanSessionCall<out T> {
    data class Ok<T>(val value: T) : RfidScanSessionCall<T>
    /**
     * Using Nothing with out T lets one Refused stand for any result type.
     */
    data class Refused(val refusal: RfidScanSessionRefusal) : RfidScanSessionCall<Nothing>
}
