package no.evvilin.warehouse.screens.rfidreceipt

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Filesystem side of the read logs: file naming, pruning by the retention policy and sharing through a FileProvider. */
object RfidReadLogFiles {

    private fun directory(context: Context): File = File(context.filesDir, "rfid-read-logs")

    fun nameOf(sessionId: String): String = "$sessionId.jsonl"

    fun fileOf(context: Context, sessionId: String): File = File(directory(context), nameOf(sessionId))

    /** Applies the retention policy, keeping the file of [sessionId]. */
    fun prune(context: Context, sessionId: String, nowMs: Long = System.currentTimeMillis()) {
        // listFiles returns null if the directory does not exist yet or cannot be read; that case
        // counts as no logs.
        val logs = directory(context).listFiles { file -> file.name.endsWith(".jsonl") } ?: emptyArray()
        rfidReadLogsToDelete(logs.map { RfidReadLogFileInfo(it.name, it.lastModified()) }, nowMs, nameOf(sessionId))
            .forEach { File(directory(context), it).delete() }
    }

    /** Makes the log directory ready for the log of [sessionId] and prunes the older logs. */
    fun prepare(context: Context, sessionId: String) {
        directory(context).mkdirs()
        prune(context, sessionId)
    }

    /** The most recent logs other than the one of [exceptSessionId], newest first. */
    fun earlier(context: Context, exceptSessionId: String?): List<File> {
        val logs = directory(context).listFiles { file ->
            file.name.endsWith(".jsonl") && file.name != exceptSessionId?.let(::nameOf)
        } ?: emptyArray()
        return logs.sortedByDescending { it.lastModified() }.take(RFID_READ_LOG_SHARE_EARLIER_COUNT)
    }

    /** Shares one or more logs by opening the android share menu. */
    fun share(context: Context, files: List<File>) {
        if (files.isEmpty()) return
        val uris = ArrayList(
            files.map {
                // getUriForFile throws IllegalArgumentException if the file is outside the paths
                // configured for this provider authority.
                FileProvider.getUriForFile(context, "${context.packageName}.rfidlogs", it)
            },
        )
        // One file goes out with ACTION_SEND and a single stream; several need
        // ACTION_SEND_MULTIPLE with a list extra.
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
        intent.type = "text/plain"
        // Without this grant the receiving app cannot open the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK is needed when context is not an Activity.
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
