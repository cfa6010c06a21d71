/*
 * Maps scan modes to stored strings; a null or unknown stored value falls back to MANUAL.
 */
package no.evvilin.warehouse.homeless

enum class BarcodeScanMode(
    val persistedValue: String
) {
    MANUAL("manual"),
    AUTOMATIC("automatic");

    companion object {
        val DEFAULT = MANUAL

        fun fromPersistedValue(value: String?): BarcodeScanMode =
            entries.firstOrNull { mode -> mode.persistedValue == value } ?: DEFAULT
    }
}
