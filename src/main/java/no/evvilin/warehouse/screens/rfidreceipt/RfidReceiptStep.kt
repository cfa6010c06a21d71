/*
 * Lists the RFID receipt steps, Connect and Scan.
 */
package no.evvilin.warehouse.screens.rfidreceipt

internal enum class RfidReceiptStep { Connect, Scan }
