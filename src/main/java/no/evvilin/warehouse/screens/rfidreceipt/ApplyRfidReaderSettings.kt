package no.evvilin.warehouse.screens.rfidreceipt

import android.content.Context
import no.evvilin.warehouse.homeless.RfidReaderSettings
import no.evvilin.warehouse.homeless.saveRfidReaderSettings

/** Applies [transform] to the persisted reader settings. */
suspend fun applyRfidReaderSettings(
  context: Context,
  transform: RfidReaderSettings.() -> RfidReaderSettings,
) = saveRfidReaderSettings(context, transform)
