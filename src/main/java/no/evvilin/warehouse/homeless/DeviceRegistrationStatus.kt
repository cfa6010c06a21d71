package no.evvilin.warehouse.homeless

/**
 * A registered device waits as PENDING until it is boarded.
 */
enum class DeviceRegistrationStatus { PENDING, BOARDED }
