package no.evvilin.warehouse.screens.rfidreceipt

import android.content.Context
import no.evvilin.warehouse.homeless.saveRfidReaderSettings

/** Persists [address] as the reader address, leaving the other reader settings intact. */
suspend fun setRfidReaderAddress(context: Context, address: String) =
  saveRfidReaderSettings(context) { it.copy(bleDeviceAddress = address) }
