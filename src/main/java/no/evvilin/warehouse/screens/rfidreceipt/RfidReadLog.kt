package no.evvilin.warehouse.screens.rfidreceipt

/** Opt-in raw RFID read log. */

private const val LOG_DIRECTORY = "rfid-read-logs"

private const val LOG_EXTENSION = ".jsonl"

/** Version of the line format. */
private const val LOG_FORMAT_VERSION = 1

const val RFID_READ_LOG_MAX_FILES = 30

const val RFID_READ_LOG_MAX_AGE_DAYS = 14L

/** Upper bound across all log files in bytes. */
const val RFID_READ_LOG_MAX_BYTES = 50L * 1024 * 1024

/** Flush interval of the log sink, in milliseconds. */
const val RFID_READ_LOG_FLUSH_INTERVAL_MS = 1_000L

/** How many earlier logs [RfidReadLogFiles.earlier] returns. */
const val RFID_READ_LOG_SHARE_EARLIER_COUNT = 10

/**
 * Which logs may be deleted. [files] is expected to hold only the logger's own files.
 *
 * Deleted if: older than [maxAgeDays], or not among the [maxFiles] newest by lastModified.
 * The current session's file ([keepName]) is never deleted for age and is ranked first when counting.
 */
fun rfidReadLogsToDelete(
    files: List<RfidReadLogFileInfo>,
    nowMs: Long,
    keepName: String,
    maxAgeDays: Long = RFID_READ_LOG_MAX_AGE_DAYS,
    maxFiles: Int = RFID_READ_LOG_MAX_FILES,
): List<String> {
    // Long arithmetic; 14 days is 1_209_600_000 ms.
    val maxAgeMs = maxAgeDays * 24 * 60 * 60 * 1000
    // The comparison is strict, so a file exactly maxAgeMs old is kept. The keepName file never
    // lands in tooOld.
    val (tooOld, rest) = files.partition { it.name != keepName && nowMs - it.lastModifiedMs > maxAgeMs }
    val newestFirst = rest.sortedWith(
        compareByDescending<RfidReadLogFileInfo> { it.name == keepName }.thenByDescending { it.lastModifiedMs },
    )
    // For example, 35 remaining with maxFiles 30 removes the 5 oldest.
    val overCount = newestFirst.drop(maxFiles)
    return (tooOld + overCount).map { it.name }
}
