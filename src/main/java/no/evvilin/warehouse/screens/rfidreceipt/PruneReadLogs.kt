package no.evvilin.warehouse.screens.rfidreceipt

import android.content.Context

/** Prunes the stored read-log files for [sessionId], using the default limit of [RfidReadLogFiles.prune]. */
fun pruneReadLogs(
  context: Context,
  sessionId: String,
) = RfidReadLogFiles.prune(context, sessionId)
