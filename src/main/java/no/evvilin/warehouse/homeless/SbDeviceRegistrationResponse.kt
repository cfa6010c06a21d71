/*
 * Registration reply carrying the boarding passphrase, read from JSON.
 */
package no.evvilin.warehouse.homeless

data class SbDeviceRegistrationResponse(val deviceBoardingPassphrase: String) {
}
