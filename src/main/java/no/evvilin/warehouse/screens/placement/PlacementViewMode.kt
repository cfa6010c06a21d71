/*
 * Two list layouts; @Serializable lets kotlinx.serialization encode them.
 */
package no.evvilin.warehouse.screens.placement

import kotlinx.serialization.Serializable

@Serializable
enum class PlacementViewMode { BY_BIN, BY_PRODUCT }
