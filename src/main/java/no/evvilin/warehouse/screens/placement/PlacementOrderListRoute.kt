/*
 * Serializable route object with no arguments; as a singleton, every reference shares one
 * instance.
 */
package no.evvilin.warehouse.screens.placement

import kotlinx.serialization.Serializable

@Serializable
object PlacementOrderListRoute
