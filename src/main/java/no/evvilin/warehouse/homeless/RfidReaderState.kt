/*
 * Names the five states an RFID reader can be in.
 */
package no.evvilin.warehouse.homeless

enum class RfidReaderState { CONNECTING, CONNECTED, READING, DISCONNECTED, FAILED }
