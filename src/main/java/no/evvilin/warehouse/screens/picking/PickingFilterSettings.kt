/*
 * Saves and loads picking filter selections per tenant in a Preferences DataStore, keeping four id
 * sets under keys prefixed by the tenant id. Reading takes one snapshot and turns missing keys
 * into empty sets, while writing replaces all four sets in a single edit.
 */
package no.evvilin.warehouse.screens.picking

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * The delegate gives one store named list_picking_lists, shared by every call through any Context.
 */
private val Context.pickingFilterSettings: DataStore<Preferences> by preferencesDataStore("list_picking_lists")

/**
 * Keys join the tenant id and a suffix, so tenant "t1" gets "t1.zones" and each tenant keeps its
 * own sets.
 */
private fun zoneIdsKey(tenantId: String) = stringSetPreferencesKey("$tenantId.zones")

private fun customerIdsKey(tenantId: String) = stringSetPreferencesKey("$tenantId.customers")

private fun salesOrderTypeIdsKey(tenantId: String) = stringSetPreferencesKey("$tenantId.order_types")

private fun campaignIdsKey(tenantId: String) = stringSetPreferencesKey("$tenantId.campaigns")

fun pickingFiltersFromPreferences(preferences: Preferences, tenantId: String): PickingFilters =
    PickingFilters(
        preferences[zoneIdsKey(tenantId)].orEmpty(),
        preferences[customerIdsKey(tenantId)].orEmpty(),
        preferences[salesOrderTypeIdsKey(tenantId)].orEmpty(),
        preferences[campaignIdsKey(tenantId)].orEmpty(),
    )

fun MutablePreferences.setPickingFilters(
    tenantId: String,
    filters: PickingFilters,
) {
    // Every set is overwritten, so an empty selection is stored as an empty set rather than
    // removing the key.
    this[zoneIdsKey(tenantId)] = filters.selectedZoneIds
    this[customerIdsKey(tenantId)] = filters.selectedCustomerIds
    this[salesOrderTypeIdsKey(tenantId)] = filters.selectedSalesOrderTypeIds
    this[campaignIdsKey(tenantId)] = filters.selectedCampaignIds
}

/**
 * first() reads one snapshot and stops collecting, so later edits are not seen here.
 */
suspend fun readPickingFilters(context: Context, tenantId: String): PickingFilters =
    pickingFiltersFromPreferences(context.pickingFilterSettings.data.first(), tenantId)

suspend fun writePickingFilters(
    context: Context,
    tenantId: String,
    filters: PickingFilters,
) {
    context.pickingFilterSettings.edit { preferences ->
        preferences.setPickingFilters(tenantId, filters)
    }
}
