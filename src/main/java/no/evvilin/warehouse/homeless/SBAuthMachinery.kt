package no.evvilin.warehouse.homeless

import android.content.Context

import com.auth0.jwt.JWT

import java.security.KeyPair
import java.security.interfaces.RSAPublicKey

import no.evvilin.crashreporting.CrashReporting

/**
 * The constructor token is set by the property initializer, which bypasses the setter, so crash
 * reporting is not updated at construction.
 */
class SBAuthMachinery(
    val ctx: Context, val config: SBAppConfig, accessToken: String?,
    authIdentityMode: SBAuthIdentityMode = SBAuthIdentityMode.REAL,
) {
    /**
     * Every later assignment, null included, is passed on to crash reporting.
     */
    var accessToken: String? = accessToken
        set(value) {
            field = value
            CrashReporting.updateIdentity(value)
        }

    private var authIdentityMode: SBAuthIdentityMode = authIdentityMode

    private val realDeviceKeys: SBDeviceKeys by lazy {
        val keyPair: KeyPair = getOrCreateKeyPair()
        SBDeviceKeys(pubKey = keyPair.public as RSAPublicKey, privKey = keyPair.private)
    }

    private val demoDeviceKeys: SBDeviceKeys by lazy { loadDemoDeviceKeys() }

    val currentAuthIdentityMode: SBAuthIdentityMode
        get() = authIdentityMode

    /**
     * Each mode's keys are loaded on first use here, then cached.
     */
    val deviceKeys: SBDeviceKeys
        get() = when (authIdentityMode) {
            SBAuthIdentityMode.REAL -> realDeviceKeys
            SBAuthIdentityMode.DEMO -> demoDeviceKeys
        }

    /**
     * Both switches drop the token so it is never paired with the other mode's keys.
     */
    fun useRealIdentity() {
        authIdentityMode = SBAuthIdentityMode.REAL
        accessToken = null
    }

    fun useDemoIdentity() {
        authIdentityMode = SBAuthIdentityMode.DEMO
        accessToken = null
    }

    /**
     * Claims are decoded without verification on every read. A malformed token makes JWT.decode
     * throw; a missing claim yields null.
     */
    val tenantId: String? get() = accessToken?.let { atk ->  JWT.decode(atk).getClaim("sb_tenant").asString() }
    val tenantName: String? get() = accessToken?.let { atk ->  JWT.decode(atk).getClaim("sb_tenant_name").asString() }
    val deviceCode: String? get() = accessToken?.let { atk -> JWT.decode(atk).getClaim("sb_user_code").asString() }
    val warehouseId: String? get() = accessToken?.let { atk -> JWT.decode(atk).getClaim("sb_warehouse").asString() }
    val appScope: AppScope get() = appScopeFromToken(accessToken)
}
