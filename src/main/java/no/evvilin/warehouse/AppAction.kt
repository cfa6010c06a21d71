/*
 * The one action kind reduceAppState handles: switching the app mode.
 */
package no.evvilin.warehouse

sealed class AppAction {
    data class SetAppMode(val mode: AppMode) : AppAction()
}
