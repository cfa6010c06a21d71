package no.evvilin.warehouse.screens.counting

/**
 * Status of a bin in the bin list.
 */
enum class BinCountStatus { NOT_COUNTED, PENDING, COUNTED, RECOUNT }
