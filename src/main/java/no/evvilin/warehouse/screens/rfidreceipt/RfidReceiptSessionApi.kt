package no.evvilin.warehouse.screens.rfidreceipt

import arrow.core.Either
import no.evvilin.warehouse.homeless.SbServerResponseError

// Sesjonskallene skjermen trenger, injisert som funksjoner.
class RfidReceiptSessionApi(
    val postEpcBatch: suspend (RfidEpcBatch) -> Either<SbServerResponseError, RfidScanSessionCall<RfidEpcBatchResponse>>,
    val fetchLines: suspend () -> Either<SbServerResponseError, RfidScanSessionCall<RfidScanSessionLines>>,
)
