package no.evvilin.warehouse.screens.rfidreceipt

import android.content.Context

/** Shares just this [sessionId]'s log file. */
suspend fun shareSessionLogs(
  activeSession: RfidReceiptSession?,
  sessionId: String?,
  context: Context,
) {
  // Drain anything the run wrote so far into the file before sharing it.
  activeSession?.flushLog()
  // Without a session id nothing is shared; earlier logs go through shareEarlierLogs instead.
  sessionId?.let { shareLogs(context, listOf(RfidReadLogFiles.fileOf(context, it))) }
}
