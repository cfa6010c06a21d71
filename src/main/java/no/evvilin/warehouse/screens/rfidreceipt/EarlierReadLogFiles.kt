package no.evvilin.warehouse.screens.rfidreceipt

import android.content.Context
import java.io.File

/** The persisted earlier read-log files for [sessionId]. */
fun earlierReadLogFiles(context: Context, sessionId: String): List<File> =
  RfidReadLogFiles.earlier(context, sessionId)
