@file:JvmName("RfidReadFilterKt")

package no.evvilin.warehouse.screens.rfidreceipt

// Byte length of an SGTIN-96 EPC.
private const val SGTIN_96_BYTES = 12

private const val PC_WORD_BYTES = 2

private const val CRC_BYTES = 2

// The SGTIN-96 EPC header byte.
private const val SGTIN_96_HEADER = 0x30

private const val COMPANY_PREFIX_DIGITS = 6

private const val PARTITION_FOR_6_DIGIT_PREFIX = 6

/**
 * A barcode's GS1 company prefix: of its digits, left-padded with zeros to 14 digits,
 * the six at positions 1..6; `null` unless the barcode has 8 to 14 digits.
 */
fun companyPrefixOfBarcode(barcode: String): String? {
    val digits = barcode.filter { it in '0'..'9' }
    if (digits.length !in 8..14) return null
    // Example: 7012345678901 pads to 07012345678901, giving 701234.
    return digits.padStart(14, '0').substring(1, 7)
}

/**
 * The leading 8 hex digits of an SGTIN-96 EPC with the given 6-digit company prefix:
 * header 0x30, filter 0, partition 6 and the top 18 bits of the 20-bit prefix.
 */
internal fun epcStartHex(companyPrefix: String): String {
    // Throws on non-digit input. Example: 123456 ushr 2 is 0x7890, giving 30187890.
    val prefix = companyPrefix.toLong()
    // 0x30180000: header byte, then filter 0 and partition 6 in byte 1.
    return "%08X".format((prefix ushr 2) or 0x30180000L)
}

/**
 * The longest leading prefix of whole bytes (pairs of hex digits) shared by two hex strings.
 */
internal fun commonBytePrefix(a: String, b: String): String {
    var end = 0
    // Case-sensitive and two digits at a time, so an odd trailing digit is never included.
    while (end + 2 <= minOf(a.length, b.length) && a.regionMatches(end, b, end, 2)) {
        end += 2
    }
    return a.take(end)
}

/**
 * The 6-digit company prefix carried by an SGTIN-96 EPC with filter 0 and partition 6,
 * or `null` when [epcHex] is not such an EPC.
 */
fun companyPrefixOf(epcHex: String): String? {
    val epc = epcBytesOf(epcHex)?.canonicalEpcBytes() ?: return null
    if (epc.size != SGTIN_96_BYTES || epc[0].toInt() and 0xFF != SGTIN_96_HEADER) return null
    // The top six bits of byte 1 hold the filter (3 bits) and the partition (3 bits).
    val partition = epc[1].toInt() and 0xFF shr 2
    if (partition != PARTITION_FOR_6_DIGIT_PREFIX) return null
    var bits = 0L
    // Packs bytes 0..4 big-endian: header 8 bits, filter 3, partition 3, prefix 20, then 6 further
    // bits.
    for (byte in epc.take(5)) bits = (bits shl 8) or (byte.toLong() and 0xFF)
    // Of these 40 bits, the 20 above the lowest 6 are the company prefix.
    val prefix = ((bits ushr 6) and 0xFFFFF).toString().padStart(COMPANY_PREFIX_DIGITS, '0')
    // The 20-bit field reaches 1048575, which has seven digits and so is not a 6-digit prefix.
    if (prefix.length != COMPANY_PREFIX_DIGITS) return null
    return prefix
}

private fun epcBytesOf(epcHex: String): ByteArray? {
    val hex = epcHex.trim()
    if (hex.isEmpty() || hex.length % 2 != 0 || hex.any { Character.digit(it, 16) < 0 }) return null
    return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

/**
 * The EPC of [this] read. When the read starts with a PC word whose length field (its top
 * five bits, in words) fits the read exactly, with or without the two CRC bytes after the
 * EPC, only the EPC bytes are returned; otherwise the read as it is.
 */
private fun ByteArray.canonicalEpcBytes(): ByteArray {
    // Twelve bytes are taken as a bare EPC, even if they start with a PC word.
    if (size == SGTIN_96_BYTES || size < PC_WORD_BYTES) return this
    // Example: a first byte of 0x30 gives 6 words, so 12 EPC bytes.
    val epcBytes = ((this[0].toInt() and 0xFF) shr 3) * 2
    if (epcBytes <= 0 || size != PC_WORD_BYTES + epcBytes && size != PC_WORD_BYTES + epcBytes + CRC_BYTES) return this
    return copyOfRange(PC_WORD_BYTES, PC_WORD_BYTES + epcBytes)
}
