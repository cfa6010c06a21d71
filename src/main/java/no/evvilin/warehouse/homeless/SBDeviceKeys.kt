/*
 * Holds the public key sent to the server and the matching private key used for signing.
 */
package no.evvilin.warehouse.homeless

import java.security.PrivateKey
import java.security.interfaces.RSAPublicKey

data class SBDeviceKeys(val pubKey: RSAPublicKey, val privKey: PrivateKey)
