/*
 * Immutable app state; reduceAppState returns a copy with the action applied.
 */
package no.evvilin.warehouse

data class AppState(
    val appMode: AppMode = AppMode.Normal,
)

fun reduceAppState(state: AppState, action: AppAction): AppState = when (action) {
    is AppAction.SetAppMode -> state.copy(appMode = action.mode)
}
