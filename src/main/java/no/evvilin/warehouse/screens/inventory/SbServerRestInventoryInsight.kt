/*
 * Posts a paged inventory-insight query for one SKU in one warehouse to the tenant's REST server
 * and decodes the JSON reply with Gson. The request runs inside sbAuthedServerCall, and a
 * non-success status is raised as an error rather than parsed.
 */
package no.evvilin.warehouse.screens.inventory

import arrow.core.Either
import arrow.core.raise.either
import com.google.gson.Gson
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.httpClient
import no.evvilin.warehouse.homeless.sbAuthedServerCall
import java.math.BigDecimal

/**
 * endRow is startRow plus this, so startRow 25 requests rows 25 to 50.
 */
const val InventoryInsightPageSize = 25

fun parseInventoryInsightJson(json: String): InventoryInsightResponse =
    Gson().fromJson(json, InventoryInsightResponse::class.java)

suspend fun sbServerRestInventoryInsight(
    auth: SBAuthMachinery,
    context: InventoryInsightContext,
    startRow: Int = 0,
    binLocationId: String? = null
): Either<SbServerResponseError, InventoryInsightResponse> = sbAuthedServerCall(auth) {
    either {
        val tenantServerRestUrl =
            "${auth.config.serverRestUrl}/tenants/${auth.tenantId}"
        val url =
            "$tenantServerRestUrl/warehouses/${context.warehouseId}/skus/${context.skuId}/inventory_insight_queries"
        val resp = httpClient.post(url) {
            header("Authorization", "Bearer ${auth.accessToken}")
            contentType(ContentType.Application.Json)
            // The context's bin goes under contextBinLocationId; the optional argument goes under
            // binLocationId and is null unless given.
            setBody(
                mapOf(
                    "startRow" to startRow,
                    "endRow" to startRow + InventoryInsightPageSize,
                    "contextBinLocationId" to context.binLocationId,
                    "binLocationId" to binLocationId
                )
            )
        }
        // Checked before reading the body, so error replies never reach Gson.
        if (!resp.status.isSuccess()) raise(SbServerResponseError.SbServerResponseErrorUnknown(resp.status))
        parseInventoryInsightJson(resp.bodyAsText())
    }
}

/**
 * Turns 12.500 into 12.5, and 100.00 into 100 instead of the exponent form 1E+2.
 */
fun inventoryQuantity(quantity: BigDecimal): String = quantity.stripTrailingZeros().toPlainString()
