package no.evvilin.warehouse

/**
 * Defaults to Normal mode when built without arguments.
 */
data class AppState(
    val appMode: AppMode = AppMode.Normal,
)
