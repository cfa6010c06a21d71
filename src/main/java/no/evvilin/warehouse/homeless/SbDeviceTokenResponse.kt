/*
 * Server reply with the challenge text that the device signs.
 */
package no.evvilin.warehouse.homeless

data class SbDeviceTokenResponse(val deviceTokenChallenge: String)
