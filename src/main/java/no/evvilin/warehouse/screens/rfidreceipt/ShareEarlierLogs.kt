package no.evvilin.warehouse.screens.rfidreceipt

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shares every persisted earlier read-log file of [sessionId]. */
suspend fun shareEarlierLogs(context: Context, sessionId: String) {
  // Listing touches disk, so it runs on IO instead of the caller's thread.
  val earlier = withContext(Dispatchers.IO) { earlierReadLogFiles(context, sessionId) }
  shareLogs(context, earlier)
}
