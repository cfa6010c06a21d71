package no.evvilin.warehouse.screens.rfidreceipt

import java.math.BigDecimal

/**
 * En gjenstående radfeil i oppsummeringen.
 */
sealed interface RfidRemainingEntry {
    /**
     * Shared by all variants, so entries can be sorted or grouped by line without matching on the
     * type.
     */
    val line: RfidCountedLine

    /** For lite registrert: [missing] er mengden som mangler, [progress] andelen som er telt. */
    data class Missing(
        override val line: RfidCountedLine,
        val missing: BigDecimal,
        val progress: Float
    ) : RfidRemainingEntry

    /** For mye registrert — motparten til [Missing]. */
    data class Over(
        override val line: RfidCountedLine,
        val tooMany: BigDecimal
    ) : RfidRemainingEntry

    /** Tellelinje uten noen registrerte tagger. */
    data class Uncounted(override val line: RfidCountedLine) : RfidRemainingEntry
}
