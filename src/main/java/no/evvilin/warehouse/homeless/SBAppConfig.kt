/*
 * Immutable data holder for app configuration, carrying only the server REST URL.
 */
package no.evvilin.warehouse.homeless

data class SBAppConfig(
    val serverRestUrl: String,
)
