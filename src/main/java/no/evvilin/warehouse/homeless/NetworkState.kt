package no.evvilin.warehouse.homeless

/**
 * Connectivity classification.
 */
enum class NetworkState { ONLINE, CAPTIVE_PORTAL, NO_INTERNET, OFFLINE }
