/*
 * Serializable singleton route with no arguments, for the picking list.
 */
package no.evvilin.warehouse.screens.picking

import kotlinx.serialization.Serializable

@Serializable
object ImmersivePickingListRoute
