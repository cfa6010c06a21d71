/*
 * Builds a set of company prefixes from a receipt's scan-line barcodes and accepts only EPCs whose
 * inferred prefix is in that set.
 */
package no.evvilin.warehouse.screens.rfidreceipt

class RfidReceiptEpcPrefixes
private constructor(
    val prefixes: Set<String>,
) {
    // Longest common leading bytes of all prefixes' EPC starts; falls back to the SGTIN-96 header byte.
    val maskHex: String =
        prefixes
            .map { epcStartHex(it) }
            .let { startHexes ->
                if (startHexes.isEmpty()) {
                    // Formats to "30"; an empty set is reached when no line yields a prefix.
                    String.format("%02X", 0x30)
                } else {
                    // The empty check above is needed because reduce throws on an empty list.
                    startHexes.reduce(::commonBytePrefix)
                }
            }

    fun accepts(epcHex: String): Boolean {
        // An EPC with no inferable prefix is rejected rather than raising an error.
        val inferredPrefix = companyPrefixOf(epcHex) ?: return false
        return inferredPrefix in prefixes
    }

    companion object {
        /**
         * Lines with a null barcode or no derivable prefix are dropped, and duplicate prefixes
         * collapse in the set.
         */
        fun of(lines: List<RfidScanSessionLine>) =
            RfidReceiptEpcPrefixes(
                lines
                    .mapNotNull { line -> line.barcode?.let { companyPrefixOfBarcode(it) } }
                    .toSet(),
            )
    }
}
