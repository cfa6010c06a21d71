/*
 * Keeps a device's access token and picks between an RSA key pair held in the Android Keystore and
 * a fixed demo pair loaded from assets. It then uses the chosen pair to register the device and
 * get tokens from the server. Authentication is two POSTs: the public key as a JWK fetches a
 * challenge, and the SHA256withRSA signature of that challenge is posted back for a token, which
 * is stored on the SBAuthMachinery. Calls made through sbAuthedServerCall renew a token close to
 * expiry and retry once after a 401, and a shared mutex limits concurrent renewals to one. Tenant,
 * warehouse, device code and app scope are decoded from claims of the stored token on each read,
 * without verifying its signature.
 */
package no.evvilin.warehouse.homeless

import android.content.Context
import com.auth0.jwt.JWT
import java.security.KeyPair
import java.security.KeyFactory
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import no.evvilin.crashreporting.CrashReporting
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import arrow.core.Either
import arrow.core.raise.either
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.RSAKeyGenParameterSpec
import java.util.concurrent.CancellationException

class SBAuthMachinery(
    val ctx: Context, val config: SBAppConfig, accessToken: String?,
    authIdentityMode: SBAuthIdentityMode = SBAuthIdentityMode.REAL,
) {
    /**
     * The setter passes each new value, null included, to CrashReporting.updateIdentity, so the
     * reporting identity follows sign-in, sign-out and identity switches.
     */
    var accessToken: String? = accessToken
        set(value) {
            field = value
            CrashReporting.updateIdentity(value)
        }

    private var authIdentityMode: SBAuthIdentityMode = authIdentityMode

    /**
     * Built on first use in REAL mode; getOrCreateKeyPair reuses the pair stored under the fixed
     * alias, so the same public key is sent across app restarts.
     */
    private val realDeviceKeys: SBDeviceKeys by lazy {
        val keyPair: KeyPair = getOrCreateKeyPair()
        SBDeviceKeys(pubKey = keyPair.public as RSAPublicKey, privKey = keyPair.private)
    }

    private val demoDeviceKeys: SBDeviceKeys by lazy { loadDemoDeviceKeys() }

    /**
     * The demo identity is one fixed key pair shipped with the app, so every device in demo mode
     * authenticates as the same boarded demo device.
     */
    private fun loadDemoDeviceKeys(): SBDeviceKeys {
        // The asset must hold an unencrypted PKCS#8 private key; lines starting with dashes (the
        // BEGIN and END markers) are dropped, and the MIME decoder skips leftover characters such
        // as carriage returns.
        val pem = ctx.assets.open("demo-device-key.pem").bufferedReader().use { it.readText() }
        val der = Base64.getMimeDecoder().decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString(""))
        val factory = KeyFactory.getInstance("RSA")
        val privKey = factory.generatePrivate(PKCS8EncodedKeySpec(der)) as RSAPrivateCrtKey
        // The public key is rebuilt from the modulus and public exponent that the CRT private key
        // carries, so the asset needs no separate public key.
        val pubKey = factory.generatePublic(RSAPublicKeySpec(privKey.modulus, privKey.publicExponent)) as RSAPublicKey
        return SBDeviceKeys(pubKey = pubKey, privKey = privKey)
    }

    val currentAuthIdentityMode: SBAuthIdentityMode
        get() = authIdentityMode

    /**
     * Chosen again on every read, so after a mode switch the next request signs with the other
     * pair and no cache has to be cleared.
     */
    val deviceKeys: SBDeviceKeys
        get() = when (authIdentityMode) {
            SBAuthIdentityMode.REAL -> realDeviceKeys
            SBAuthIdentityMode.DEMO -> demoDeviceKeys
        }

    fun useRealIdentity() {
        authIdentityMode = SBAuthIdentityMode.REAL
        // The old token was issued for the other key pair, so it is dropped; it stays null until
        // sbAuthenticateDevice succeeds again, and sbEnsureFreshAccessToken does nothing while it
        // is null.
        accessToken = null
    }

    fun useDemoIdentity() {
        authIdentityMode = SBAuthIdentityMode.DEMO
        accessToken = null
    }

    /**
     * Forgets the access token; the identity mode stays, and the next authentication gets a new one.
     */
    fun signOut() {
        accessToken = null
    }

    /**
     * Each getter decodes the token again and gives null when there is no token or the claim is
     * absent; unlike appScopeFromToken, these getters don't catch decode errors.
     */
    val tenantId: String? get() = accessToken?.let { atk ->  JWT.decode(atk).getClaim("sb_tenant").asString() }
    val tenantName: String? get() = accessToken?.let { atk ->  JWT.decode(atk).getClaim("sb_tenant_name").asString() }
    val deviceCode: String? get() = accessToken?.let { atk -> JWT.decode(atk).getClaim("sb_user_code").asString() }
    val warehouseId: String? get() = accessToken?.let { atk -> JWT.decode(atk).getClaim("sb_warehouse").asString() }
    val appScope: AppScope get() = appScopeFromToken(accessToken)
}

private const val KEY_STORE_TYPE = "AndroidKeyStore"

private const val KEY_ALIAS = "SbDeviceAuthSignKey"

/**
 * Falls back to WAREHOUSE when there is no token, decoding fails, the claim is missing or its
 * value matches no AppScope name exactly; for example, a claim of "warehouse" does not match the
 * name WAREHOUSE and only reaches it through the fallback.
 */
fun appScopeFromToken(accessToken: String?): AppScope =
    accessToken?.let {
        try { JWT.decode(it).getClaim("sb_app_scope").asString()
            ?.let { s -> AppScope.entries.firstOrNull { e -> e.name == s } } }
        catch (_: Exception) { null }
    } ?: AppScope.WAREHOUSE

fun createSbAuthMachinery(ctx: Context, config: SBAppConfig) = SBAuthMachinery(ctx, config, null)

/**
 * Same JWK map in all four requests (token, verification, registration, status), with modulus and
 * exponent as base64url, so the server can tie them to one device key.
 */
fun jwk(pubKey: RSAPublicKey): Map<String, String> = mapOf(
    "kty" to "RSA",
    "n" to bigIntegerToBase64Url(pubKey.modulus),
    "e" to bigIntegerToBase64Url(pubKey.publicExponent),
    "alg" to "RS256",
    "use" to "sig",
)

const val TOKEN_EXPIRY_LEEWAY_MS = 60_000L

/**
 * With now = 1_000_000_000 and expiry 1_000_030_000, 30_000 <= 60_000 gives true; at now =
 * 999_900_000 it is 130_000, so false. A token with no exp claim or one that fails to decode
 * counts as fresh, so it is never renewed early and only the 401 retry renews it.
 */
fun jwtIsExpiredOrExpiring(token: String, nowMs: Long, leewayMs: Long = TOKEN_EXPIRY_LEEWAY_MS): Boolean {
    return try {
        val expiresAt = JWT.decode(token).expiresAt ?: return false
        expiresAt.time - nowMs <= leewayMs
    } catch (_: Exception) {
        false
    }
}

// Serializes token renewals so concurrent callers do not authenticate twice.
private val tokenRenewMutex = Mutex()

/**
 * Checks first without the lock, then again under it, so callers queued behind a renewal see the
 * new token and skip theirs. The result of the renewal is ignored, and on failure the old token
 * stays.
 */
suspend fun sbEnsureFreshAccessToken(sbAuthMachinery: SBAuthMachinery) {
    val token = sbAuthMachinery.accessToken ?: return
    if (!jwtIsExpiredOrExpiring(token, System.currentTimeMillis())) return
    tokenRenewMutex.withLock {
        val current = sbAuthMachinery.accessToken ?: return
        if (jwtIsExpiredOrExpiring(current, System.currentTimeMillis())) {
            sbGetIsAuthenticated(sbAuthMachinery)
        }
    }
}

// Re-authenticates only if no other caller has replaced the token in the meantime.
suspend fun sbRenewIfTokenUnchanged(sbAuthMachinery: SBAuthMachinery, staleToken: String?) {
    // If another caller already renewed, the token differs and the retry uses theirs. A null stale
    // token that is still null leads to authentication, which is how a first sign-in happens
    // through authed calls.
    tokenRenewMutex.withLock {
        if (sbAuthMachinery.accessToken == staleToken) {
            sbGetIsAuthenticated(sbAuthMachinery)
        }
    }
}

/**
 * Only the two error types that carry an HTTP status are checked, so network and unexpected errors
 * are never retried.
 */
private fun Either<SbServerResponseError, *>.isUnauthorized(): Boolean =
    when (this) {
        is Either.Left -> when (val e = value) {
            is SbServerResponseError.SbServerResponseErrorWithMessage -> e.status == HttpStatusCode.Unauthorized
            is SbServerResponseError.SbServerResponseErrorUnknown -> e.status == HttpStatusCode.Unauthorized
            else -> false
        }
        else -> false
    }

/**
 * Reads the token after the freshness check and before the call, so a 401 can be tied to that
 * exact token. There is at most one retry, and a second 401 is returned as is. Because call takes
 * no arguments, it has to read accessToken itself for the retry to use the renewed token.
 */
suspend fun <T> sbAuthedServerCall(
    sbAuthMachinery: SBAuthMachinery,
    call: suspend () -> Either<SbServerResponseError, T>,
): Either<SbServerResponseError, T> = sbServerCall {
    sbEnsureFreshAccessToken(sbAuthMachinery)
    val staleToken = sbAuthMachinery.accessToken
    val result = call()
    if (result.isUnauthorized()) {
        sbRenewIfTokenUnchanged(sbAuthMachinery, staleToken)
        // Runs whether or not the renewal succeeded.
        call()
    } else {
        result
    }
}

/**
 * Example: a 404 with {"errorCode":"DEVICE_NOT_BOARDED"} gives true. A 404 whose body is not a
 * JSON object, or whose errorCode is not a primitive, gives false, and so does any other status.
 */
fun isDeviceNotBoardedResponse(status: Int, body: String?): Boolean {
    if (status != 404 || body.isNullOrBlank()) return false
    return try {
        val obj = JsonParser.parseString(body)
        if (!obj.isJsonObject) return false
        val code = obj.asJsonObject.get("errorCode")?.takeIf { it.isJsonPrimitive }?.asString
        code == "DEVICE_NOT_BOARDED"
    } catch (_: JsonParseException) {
        false
    }
}

/**
 * NotBoarded and Failed both become false.
 */
suspend fun sbGetIsAuthenticated(sbAuthMachinery: SBAuthMachinery): Boolean =
    sbAuthenticateDevice(sbAuthMachinery) == SbDeviceAuthResult.Authenticated

/**
 * The token is stored only after both steps succeed; on any failure the previous token stays. Only
 * the challenge step can report NotBoarded. CancellationException is rethrown before the general
 * catch so that coroutine cancellation is not turned into Failed.
 */
suspend fun sbAuthenticateDevice(sbAuthMachinery: SBAuthMachinery): SbDeviceAuthResult = try {
    Log.d("sbAuthMachinery", "Initiating authentication against ${sbAuthMachinery.config.serverRestUrl}")

    val response = httpClient.post {
        url("${sbAuthMachinery.config.serverRestUrl}/public/device_tokens")
        contentType(ContentType.Application.Json)
        setBody(mapOf("publicKey" to jwk(sbAuthMachinery.deviceKeys.pubKey)))
    }

    if (!response.status.isSuccess()) {
        Log.d("sbAuthMachinery", "Device challenge initiation failed (${response.status.value})")
        val bodyText = response.bodyAsText()
        return if (isDeviceNotBoardedResponse(response.status.value, bodyText)) {
            SbDeviceAuthResult.NotBoarded
        } else {
            SbDeviceAuthResult.Failed(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
        }
    }

    Log.d("sbAuthMachinery", "Authentication challenge status is success, challenge received")

    // A body that fails to deserialize ends up in the last catch as
    // SbServerResponseErrorUnexpected.
    val body = response.body<SbDeviceTokenResponse>()

    Log.d("sbAuthMachinery", "Signing and posting challenge for verification...")

    // The proof is the signature over the challenge's UTF-8 bytes, base64url-encoded, sent
    // together with the same public key.
    val proofResponse = httpClient.post {
        url("${sbAuthMachinery.config.serverRestUrl}/public/device_token_verifications")
        contentType(ContentType.Application.Json)
        setBody(mapOf(
            "publicKey" to jwk(sbAuthMachinery.deviceKeys.pubKey),
            "deviceTokenProof" to base64UrlEncode(signChallenge(sbAuthMachinery.deviceKeys.privKey, body.deviceTokenChallenge))
        ))
    }

    if (!proofResponse.status.isSuccess()) {
        Log.d("sbAuthMachinery", "Authentication proof status is not success (${proofResponse.status.value})")
        return SbDeviceAuthResult.Failed(SbServerResponseError.SbServerResponseErrorUnknown(proofResponse.status))
    }

    Log.d("sbAuthMachinery", "Authentication proof status is success")

    val result = proofResponse.body<DeviceAuthenticationChallengeProofResponseBody>()

    sbAuthMachinery.accessToken = result.accessToken

    SbDeviceAuthResult.Authenticated
} catch (e: CancellationException) {
    throw e
} catch (e: IOException) {
    Log.d("sbAuthMachinery", "Network failure: ${e.message}")
    SbDeviceAuthResult.Failed(SbServerResponseError.SbServerResponseErrorNetwork(e))
} catch (e: Exception) {
    Log.d("sbAuthMachinery", "Authentication failed unexpectedly: ${e.message}")
    SbDeviceAuthResult.Failed(SbServerResponseError.SbServerResponseErrorUnexpected(e))
}

/**
 * Returns the boarding passphrase on success; a non-success status becomes Left through raise,
 * with the status kept.
 */
suspend fun sbInitiateDeviceRegistration(sbAuthMachinery: SBAuthMachinery): Either<SbServerResponseError, SbDeviceRegistrationResponse> = sbServerCall {
    either {
        Log.d("sbAuthMachinery", "Initiating device registration against ${sbAuthMachinery.config.serverRestUrl}")
        val response =
            httpClient.post {
                url("${sbAuthMachinery.config.serverRestUrl}/public/device_registrations")
                contentType(ContentType.Application.Json)
                setBody(
                    mapOf(
                        "publicKey" to jwk(sbAuthMachinery.deviceKeys.pubKey),
                        "deviceUserAgent" to "examplecorp-warehouse-android/2026-11-19-1 (20; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})",
                        "deviceType" to "ANDROID_INVENTORY_APP"
                    )
                )
            }

        if (!response.status.isSuccess()) {
            Log.d("sbAuthMachinery", "Device registration initiation failed (${response.status.value})")
            raise(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
        }

        Log.d("sbAuthMachinery", "Authentication challenge status is success")

        response.body<SbDeviceRegistrationResponse>()
    }
}

/**
 * Uses POST with only the public key, so the server looks up the registration by key.
 */
suspend fun sbAuthGetDeviceRegistrationStatus(sbAuthMachinery: SBAuthMachinery): Either<SbServerResponseError, SbDeviceRegistrationStatusResponse> = sbServerCall {
    either {
        val response =
            httpClient.post {
                url("${sbAuthMachinery.config.serverRestUrl}/public/device_registration_status")
                contentType(ContentType.Application.Json)
                setBody(
                    mapOf(
                        "publicKey" to jwk(sbAuthMachinery.deviceKeys.pubKey),
                    )
                )
            }

        if (!response.status.isSuccess()) {
            Log.d("sbAuthMachinery", "Device registration status request failed (${response.status.value})")
            raise(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
        }

        Log.d("sbAuthMachinery", "Device registration status fetched successfully")

        response.body<SbDeviceRegistrationStatusResponse>().also {
            Log.d("sbAuthMachinery", "Status is ${it.deviceRegistrationStatus}")
        }
    }
}

/**
 * SHA256withRSA uses PKCS#1 v1.5 padding with SHA-256, which the Keystore key allows; the Keystore
 * refuses a digest or padding that is not in the key's spec.
 */
fun signChallenge(privKey: PrivateKey, challenge: String): ByteArray {
    val sig = Signature.getInstance("SHA256withRSA").apply {
        initSign(privKey)
        update(challenge.toByteArray(Charsets.UTF_8))
    }
    return sig.sign()
}


// Generate (or retrieve) a 2048-bit RSA keypair backed by the Android Keystore.
fun getOrCreateKeyPair(): KeyPair {
    // AndroidKeyStore has to be loaded, with a null parameter, before the alias lookup.
    val ks = KeyStore.getInstance(KEY_STORE_TYPE).apply { load(null) }

    // The public key comes from the certificate stored with the entry; the private key is a
    // Keystore handle that can only be used for signing, not exported.
    if (ks.containsAlias(KEY_ALIAS)) {
        val cert = ks.getCertificate(KEY_ALIAS)!!
        val pub = cert.publicKey
        val priv = ks.getKey(KEY_ALIAS, null)!! as PrivateKey
        return KeyPair(pub, priv)
    }

    // 2048-bit RSA with exponent F4; no user authentication is required, so signing also works
    // while the device is locked.
    val spec = KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
    )
        .setAlgorithmParameterSpec(
            RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4)
        )
        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
        .setUserAuthenticationRequired(false)
        .build()

    return KeyPairGenerator
        .getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE_TYPE)
        .apply { initialize(spec) }
        .generateKeyPair()
}
