/*
 * Declares a serializable singleton with no properties that identifies the picking lists route.
 */
package no.evvilin.warehouse.screens.picking

import kotlinx.serialization.Serializable

@Serializable
object PickingListsRoute
