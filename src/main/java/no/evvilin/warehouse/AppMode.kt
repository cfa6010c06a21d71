/*
 * Display modes held in AppState and set by SetAppMode.
 */
package no.evvilin.warehouse

enum class AppMode { Normal, Immersive }
