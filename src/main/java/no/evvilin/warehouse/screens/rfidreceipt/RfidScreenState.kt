package no.evvilin.warehouse.screens.rfidreceipt

/** Where the whole screen sits. */
enum class RfidScreenState { Normal, AllCounted, Deviation }
