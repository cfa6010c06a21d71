/*
 * Registration status reply holding the device's current registration state.
 */
package no.evvilin.warehouse.homeless

data class SbDeviceRegistrationStatusResponse(val deviceRegistrationStatus: DeviceRegistrationStatus)
