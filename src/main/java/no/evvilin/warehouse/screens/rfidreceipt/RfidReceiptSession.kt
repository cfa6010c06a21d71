package no.evvilin.warehouse.screens.rfidreceipt

// Grenser for ventetid mellom nye forsøk, og intervall for oppfrisking i ro.
internal const val RFID_RETRY_MIN_DELAY_MS = 1_000L
/**
 * The longest retry wait is 15 times the shortest, or three idle refresh intervals.
 */
internal const val RFID_RETRY_MAX_DELAY_MS = 15_000L
internal const val RFID_IDLE_REFRESH_INTERVAL_MS = 5_000L

// Intervall mellom prober.
internal const val RFID_PROBE_INTERVAL_MS = 3_000L
