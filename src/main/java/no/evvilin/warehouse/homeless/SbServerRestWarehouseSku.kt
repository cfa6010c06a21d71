/*
 * Posts a warehouse SKU search to the tenant's REST endpoint and returns the matched SKUs or a
 * typed error. The request runs inside sbAuthedServerCall, and the either block turns a failed
 * status into a raised SbServerResponseError, so callers get an Either instead of having to check
 * the status themselves.
 */
package no.evvilin.warehouse.homeless

import arrow.core.Either
import arrow.core.raise.either
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

suspend fun sbServerRestWarehouseSkuQueries(
    sbAuthMachinery: SBAuthMachinery,
    warehouseId: String,
    query: String? = null,
    barcode: String? = null,
): Either<SbServerResponseError, List<WarehouseSkuQueryResponseItem>> = sbAuthedServerCall(sbAuthMachinery) {
    either {
        val httpClient = getHttpClient()
        val serverUrl =
            "${sbAuthMachinery.config.serverRestUrl}/tenants/${sbAuthMachinery.tenantId}/generic_warehouse_sku_queries"
        val responseProd = httpClient.post {
            method = HttpMethod.Post
            url(serverUrl)
            header("Authorization", "Bearer ${sbAuthMachinery.accessToken}")
            contentType(ContentType.Application.Json)
            // Asks for rows 0 to 20; query and barcode go in as given, null when omitted, and
            // orderBy is always null.
            setBody(
                mapOf(
                    "startRow" to 0,
                    "endRow" to 20,
                    "warehouseId" to warehouseId,
                    "query" to query,
                    "barcode" to barcode,
                    "orderBy" to null,
                )
            )
        }

        // Any non-success status raises the unknown-error case with that status, so the body is
        // never decoded.
        if (!responseProd.status.isSuccess()) raise(SbServerResponseError.SbServerResponseErrorUnknown(responseProd.status))

        responseProd.body<WarehouseSkuQueriesResponse>().skus
    }
}
