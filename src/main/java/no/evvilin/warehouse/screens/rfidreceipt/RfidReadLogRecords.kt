/*
 * Turns each log event into one compact JSON object string, so every record fits on a single line.
 * All builders start from record and then add their own fields. Optional values that are null are
 * left out instead of being written as JSON null. Nothing here does I/O, so callers choose when
 * and where each string is written.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import no.evvilin.warehouse.homeless.RfidReaderInfo
import no.evvilin.warehouse.homeless.RfidTagRead

/** Builds the individual log lines as JSON strings; no I/O. */
object RfidReadLogRecords {

    /**
     * Shared base for every line: the keys type and t come first in each record, because Gson's
     * JsonObject keeps insertion order.
     */
    private fun record(type: String, t: Long) = JsonObject().apply {
        addProperty("type", type)
        addProperty("t", t)
    }

    fun session(t: Long, sessionId: String, source: String?, warehouse: String, app: String, device: String): String =
        record("session", t).apply {
            // Only the session record carries a format version, so a reader gets it from that line
            // rather than from every record.
            addProperty("v", 1)
            addProperty("sessionId", sessionId)
            if (source != null) addProperty("source", source)
            addProperty("warehouse", warehouse)
            addProperty("app", app)
            addProperty("device", device)
        }.toString()

    fun reader(t: Long, address: String?, info: RfidReaderInfo): String =
        record("reader", t).apply {
            if (address != null) addProperty("address", address)
            info.hardwareVersion?.let { addProperty("hw", it) }
            info.softwareVersion?.let { addProperty("sw", it) }
            // Always written, as [] when powerRaw is empty, unlike the optional reader fields
            // around it.
            add("powerRaw", JsonArray().apply { info.powerRaw.forEach { add(it) } })
            info.gen2Session?.let { addProperty("gen2Session", it) }
            info.profile?.let { addProperty("profile", it) }
        }.toString()

    fun lines(t: Long, linesVersion: Long?, lines: List<RfidScanSessionLine>): String =
        record("lines", t).apply {
            linesVersion?.let { addProperty("linesVersion", it) }
            add(
                "lines",
                JsonArray().apply {
                    lines.forEach { line ->
                        add(
                            JsonObject().apply {
                                addProperty("skuId", line.skuId)
                                addProperty("skuNumber", line.skuNumber)
                                line.barcode?.let { addProperty("barcode", it) }
                                // Stored as a string from toPlainString, so a value such as 1E+2
                                // is written as "100" and keeps its exact digits.
                                line.quantityToReceive?.let { addProperty("quantityToReceive", it.toPlainString()) }
                            },
                        )
                    }
                },
            )
        }.toString()

    fun settings(t: Long, powerDbm: Int, mask: String): String =
        record("settings", t).apply {
            addProperty("powerDbm", powerDbm)
            addProperty("mask", mask)
        }.toString()

    fun mask(t: Long, supported: Boolean): String =
        record("mask", t).apply { addProperty("supported", supported) }.toString()

    fun trigger(t: Long, down: Boolean): String =
        record("trigger", t).apply { addProperty("down", down) }.toString()

    fun read(t: Long, read: RfidTagRead): String =
        record("read", t).apply {
            // The EPC is written as read.epcHex holds it, with no case change.
            addProperty("epc", read.epcHex)
            read.rssi?.let { addProperty("rssi", it) }
            read.antenna?.let { addProperty("ant", it) }
            read.powerDbm?.let { addProperty("power", it) }
            read.maskHex?.let { addProperty("mask", it) }
        }.toString()

    fun readSet(t: Long, readSetId: String): String =
        record("readSet", t).apply { addProperty("readSetId", readSetId) }.toString()

    /**
     * Has no fields beyond type and t, for example {"type":"truncated","t":5}.
     */
    fun truncated(t: Long): String = record("truncated", t).toString()
}
