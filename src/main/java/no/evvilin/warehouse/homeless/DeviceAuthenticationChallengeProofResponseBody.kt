package no.evvilin.warehouse.homeless

/**
 * Answer to a verified device token challenge: the device's access token.
 */
data class DeviceAuthenticationChallengeProofResponseBody(val accessToken: String)
