package no.evvilin.warehouse.screens.rfidreceipt

import android.content.Context

/** Number of earlier read-log files for [sessionId]. */
fun countEarlierReadLogs(context: Context, sessionId: String): Int =
  RfidReadLogFiles.earlier(context, sessionId).size
