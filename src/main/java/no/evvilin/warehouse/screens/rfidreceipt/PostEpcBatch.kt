package no.evvilin.warehouse.screens.rfidreceipt

import arrow.core.Either
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerResponseError

/**
 * Sends the EPCs of [batch], together with its own `readSetId`, to the server for [sessionId]
 * and returns the result.
 */
suspend fun postEpcBatch(
  machinery: SBAuthMachinery,
  sessionId: String,
  batch: RfidEpcBatch,
): Either<SbServerResponseError, RfidScanSessionCall<RfidEpcBatchResponse>> =
  sbServerRestRfidPostEpcBatch(machinery, sessionId, batch.readSetId, batch.epcs)
