package no.evvilin.warehouse.screens.rfidreceipt

/** Why a scan session was refused. */
enum class RfidScanSessionRefusal { NotFound, Ended, Full, WrongScope }
