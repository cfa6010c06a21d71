/*
 * Reports exceptions to PostHog with all other analytics turned off, tagging each exception event
 * with the app's name and version and with claims from the current access token. setup builds the
 * config once, and updateIdentity can be called at any time afterwards, because the before-send
 * hook reads the shared identity map on every event.
 */
package no.evvilin.crashreporting

import android.content.Context
import android.util.Log
import com.auth0.jwt.JWT
import com.posthog.PersonProfiles
import com.posthog.PostHogEvent
import com.posthog.android.PostHogAndroid
import com.posthog.android.PostHogAndroidConfig

object CrashReporting {
    /**
     * Volatile so that the before-send hook, which may run on another thread, sees the latest map
     * written by updateIdentity.
     */
    @Volatile
    private var identity: Map<String, String> = emptyMap()

    /** Sets up crash reporting. No-op if the project token or host is blank. */
    fun setup(
        context: Context,
        projectToken: String,
        host: String,
        app: String,
        version: String,
    ) {
        if (projectToken.isBlank() || host.isBlank()) return

        try {
            val config = PostHogAndroidConfig(projectToken, host).apply {
                captureApplicationLifecycleEvents = false
                captureScreenViews = false
                captureDeepLinks = false
                sessionReplay = false
                surveys = false
                personProfiles = PersonProfiles.NEVER
                preloadFeatureFlags = false
                sendFeatureFlagEvent = false
                remoteConfig = false
                errorTrackingConfig.autoCapture = true
                maxQueueSize = 20
                flushAt = 1
                releaseIdentifier = "$app@$version"

                // Only exception events are sent, tagged with identity and app info.
                addBeforeSend { event: PostHogEvent ->
                    if (event.event != "\$exception") {
                        null
                    } else {
                        event.copy(
                            properties = (event.properties.orEmpty() + identity + mapOf(
                                "app_name" to app,
                                "app_version" to version,
                            )).toMutableMap(),
                        )
                    }
                }
            }
            PostHogAndroid.setup(context.applicationContext, config)
        } catch (_: Exception) {
            Log.w("CrashReporting", "Could not initialize crash reporting")
        }
    }

    /** Replaces the identity properties added to exception events. */
    fun updateIdentity(accessToken: String?) {
        identity = crashIdentity(accessToken)
    }
}

/**
 * The tenant and device claims of [accessToken] as event properties; none for a missing or
 * malformed token.
 */
fun crashIdentity(accessToken: String?): Map<String, String> {
    // A null token or one that JWT.decode rejects yields an empty map.
    val jwt = accessToken?.let { runCatching { JWT.decode(it) }.getOrNull() } ?: return emptyMap()
    return mapOf("tenant_id" to "sb_tenant", "tenant_name" to "sb_tenant_name", "device_code" to "sb_user_code")
        .mapNotNull { (property, claim) -> jwt.getClaim(claim).asString()?.let { property to it } }
        .toMap()
}
