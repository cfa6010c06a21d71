/*
 * Stores each tenant's warehouse choice in a preferences DataStore and fetches the selectable
 * warehouses from the server. readWarehouseId and writeWarehouseId use the same
 * "<tenantId>.warehouse" key. A null selection is written as an empty string, so
 * restoredWarehouseId can tell an explicit "none" apart from a value never saved.
 * loadWarehouseOptions makes an authorized GET, turns a non-success status into an error value and
 * parses the body with parseWarehouseOptions.
 */
package no.evvilin.warehouse

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import arrow.core.Either
import arrow.core.raise.context.ensure
import arrow.core.raise.either

import com.google.gson.Gson

import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

import kotlinx.coroutines.flow.first

import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.getHttpClient
import no.evvilin.warehouse.homeless.sbAuthedServerCall

/**
 * All tenants share this one store, and their entries are kept apart only by the tenant id prefix
 * in the key.
 */
private val Context.warehouseSettings by preferencesDataStore(name = "warehouse_settings")

/** Parses the `/normal_warehouses` payload, keeping released normal warehouses sorted by name. */
fun parseWarehouseOptions(json: String): List<WarehouseOption> =
    Gson().fromJson(json, WarehouseOptionsResponse::class.java)
        .entities
        .filter { it.status == "RELEASED" && it.warehouseType == "NORMAL" }
        .sortedBy { it.name }

/** Loads the normal warehouses for the active tenant. */
suspend fun loadWarehouseOptions(auth: SBAuthMachinery): Either<SbServerResponseError, List<WarehouseOption>> =
    sbAuthedServerCall(auth) {
        either {
            val httpClient = getHttpClient()
            val url = "${auth.config.serverRestUrl}/tenants/${auth.tenantId}/normal_warehouses"
            val request = httpClient.prepareGet {
                url(url)
                header(HttpHeaders.Authorization, "Bearer ${auth.accessToken}")
            }
            val response: HttpResponse = request.execute()
            // A non-success status ends the either block with SbServerResponseErrorUnknown, so the
            // body is never read or parsed.
            ensure(response.status.isSuccess()) {
                SbServerResponseError.SbServerResponseErrorUnknown(response.status)
            }
            parseWarehouseOptions(response.bodyAsText())
        }
    }

/**
 * Persisted warehouse selection. A `null` stored value means "not yet chosen", so the pick
 * falls back to the device default. A stored empty string means no warehouse is selected.
 */
fun restoredWarehouseId(saved: String?, deviceWarehouseId: String?): String? {
    // Example: with device id "W1", a saved null gives "W1", a saved "" gives null, and a saved
    // "W2" gives "W2".
    return when {
        saved == null -> deviceWarehouseId
        saved.isEmpty() -> null
        else -> saved
    }
}

suspend fun readWarehouseId(context: Context, tenantId: String, deviceWarehouseId: String?): String? {
    val key = stringPreferencesKey("$tenantId.warehouse")
    val saved = context.warehouseSettings.data.first()[key]
    return restoredWarehouseId(saved, deviceWarehouseId)
}

suspend fun writeWarehouseId(context: Context, tenantId: String, warehouseId: String?) {
    val key = stringPreferencesKey("$tenantId.warehouse")
    // orEmpty stores null as "", which restoredWarehouseId reads back as null instead of falling
    // back to the device id.
    context.warehouseSettings.edit { prefs -> prefs[key] = warehouseId.orEmpty() }
}
