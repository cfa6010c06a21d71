/*
 * Holds a log file's name and its last-modified time in milliseconds.
 */
package no.evvilin.warehouse.screens.rfidreceipt

data class RfidReadLogFileInfo(
    val name: String,
    val lastModifiedMs: Long,
)
