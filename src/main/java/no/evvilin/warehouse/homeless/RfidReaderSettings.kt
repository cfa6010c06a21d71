package no.evvilin.warehouse.homeless

data class RfidReaderSettings(
    val bleDeviceAddress: String? = null,
    val soundOn: Boolean = true,
    val vibrationOn: Boolean = true,
    val powerDbm: Int = 30
) {
    /**
     * Resets only powerDbm to its default 30; address, sound and vibration keep their values.
     */
    fun withReadingDefaults(): RfidReaderSettings = copy(powerDbm = 30)
}
