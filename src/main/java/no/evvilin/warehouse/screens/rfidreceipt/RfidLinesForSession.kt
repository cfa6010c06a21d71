package no.evvilin.warehouse.screens.rfidreceipt

import no.evvilin.warehouse.homeless.SBAuthMachinery

/** Fetches the lines of the given RFID scan session. */
internal suspend fun rfidLinesForSession(machinery: SBAuthMachinery, sessionId: String) =
    sbServerRestRfidLines(machinery, sessionId)
