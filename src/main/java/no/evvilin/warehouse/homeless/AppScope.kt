/*
 * Declares two scopes, retail and warehouse.
 */
package no.evvilin.warehouse.homeless

enum class AppScope { RETAIL, WAREHOUSE }
