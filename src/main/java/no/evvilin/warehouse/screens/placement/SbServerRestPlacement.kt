/*
 * Wraps the REST calls for warehouse placement orders: querying open orders, fetching an order's
 * lines, patching one line's placed quantity and confirming an order. Each public call builds a
 * suspend lambda and hands it to sbAuthedServerCall. The lambda builds the URL from the configured
 * server URL and tenant id, sends sbAuthMachinery's access token as a bearer header, and raises an
 * SbServerResponseError inside an either block for any non-success status. Response bodies become
 * PlacementLine and PlaceLineResult values through Gson DTO parsing.
 */
package no.evvilin.warehouse.screens.placement

import arrow.core.Either
import arrow.core.raise.context.raise
import arrow.core.raise.either

import com.google.gson.Gson
import com.google.gson.JsonElement

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.math.BigDecimal

import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.SbServerTxResponse
import no.evvilin.warehouse.homeless.SbServerTxSuccessResponseSuccessItem
import no.evvilin.warehouse.homeless.httpClient
import no.evvilin.warehouse.homeless.parseSbServerTxResponseJson
import no.evvilin.warehouse.homeless.sbAuthedServerCall

suspend fun sbServerRestPlacementOrderQueries(
    sbAuthMachinery: SBAuthMachinery,
): Either<SbServerResponseError, List<PlacementOrderQueryResponseItem>> {
    // The URL and token are read when the lambda runs, not when it is built, so each invocation by
    // sbAuthedServerCall uses the access token held by sbAuthMachinery at that moment.
    val sbHttpRequest: suspend () -> Either<SbServerResponseError, List<PlacementOrderQueryResponseItem>> =
        {
            either {
                val url = "${sbAuthMachinery.config.serverRestUrl}/tenants/${sbAuthMachinery.tenantId}/confirm_placement_order_queries"
                val response = httpClient.post(url) {
                    header(HttpHeaders.Authorization, "Bearer ${sbAuthMachinery.accessToken}")
                    contentType(ContentType.Application.Json)
                    // Asks for rows from startRow 0 to endRow 500 of OPEN placement orders, newest
                    // createdDate first, so only that window of orders can come back.
                    setBody(mapOf(
                        "startRow" to 0,
                        "endRow" to 500,
                        "criteria" to mapOf(
                            "placementOrderStatus" to listOf("OPEN")
                        ),
                        "orderBy" to listOf(
                            mapOf("field" to "createdDate", "direction" to "desc"),
                        ),
                    ))
                    method = HttpMethod.Post
                }
                // On success the body is deserialized as PlacementOrderQueriesResponse and only
                // its rows are returned. Any other status raises an unknown error carrying that
                // status, which turns the either into a Left.
                if (response.status.isSuccess()) {
                    response.body<PlacementOrderQueriesResponse>().rows
                } else raise(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
            }
        }
    return sbAuthedServerCall(sbAuthMachinery, sbHttpRequest)
}

/**
 * Flattens each entity into a PlacementLine, taking id and both quantities from placementOrderLine
 * and the product, size, barcode, unit and bin fields from extended. An empty entities list gives
 * an empty result, and a fresh Gson is created per call unless one is passed in.
 */
fun parsePlacementOrderLinesJson(
    rawJson: String,
    gson: Gson = Gson(),
): List<PlacementLine> {
    val response = gson.fromJson(rawJson, PlacementOrderLinesResponseDto::class.java)
    return response.entities.map { dto ->
        PlacementLine(
            id = dto.placementOrderLine.id,
            skuNumber = dto.extended.skuNumber,
            productName = dto.extended.productName,
            productColorName = dto.extended.productColorName,
            sizeCode = dto.extended.sizeCode,
            barcode = dto.extended.barcode,
            uomCode = dto.extended.uomCode,
            quantityToPlace = dto.placementOrderLine.quantityToPlace,
            placedQuantity = dto.placementOrderLine.placedQuantity,
            proposedBinLocationName = dto.extended.proposedBinLocationName,
            pickingWarehouseZoneName = dto.extended.pickingWarehouseZoneName,
            binSkuPolicy = dto.extended.binSkuPolicy,
        )
    }
}

suspend fun sbServerRestGetPlacementOrderLines(
    sbAuthMachinery: SBAuthMachinery,
    placementOrderId: String,
): Either<SbServerResponseError, List<PlacementLine>> {
    val sbHttpRequest: suspend () -> Either<SbServerResponseError, List<PlacementLine>> =
        {
            either {
                val url = "${sbAuthMachinery.config.serverRestUrl}/tenants/${sbAuthMachinery.tenantId}/placement_orders/$placementOrderId/lines"
                val response = httpClient.request(url) {
                    header(HttpHeaders.Authorization, "Bearer ${sbAuthMachinery.accessToken}")
                    method = HttpMethod.Get
                }
                if (response.status.isSuccess()) {
                    // The body is read as text and parsed by parsePlacementOrderLinesJson, so the
                    // nested DTO is mapped through Gson rather than deserialized straight into
                    // PlacementLine.
                    parsePlacementOrderLinesJson(response.bodyAsText())
                } else raise(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
            }
        }
    return sbAuthedServerCall(
        sbAuthMachinery,
        sbHttpRequest,
    )
}

/**
 * Only a success response is examined, and within it only the first save item whose entityType is
 * "placement_order_line". Its entity is parsed directly when it is already a JsonElement, and
 * otherwise after conversion through toJsonTree. A missing item, a parse failure or a null
 * placedQuantity falls back to fallbackQuantity. For example, saving 3 and receiving a success
 * response without that save item yields placedQuantity 3.
 */
fun sbServerTxResponseToPlaceLineResult(
    txResponse: SbServerTxResponse,
    fallbackQuantity: BigDecimal,
    gson: Gson = Gson(),
): PlaceLineResult {
    val successResponse = txResponse as? SbServerTxResponse.SbServerTxSuccessResponseSuccess
    val saveItem = successResponse?.responses
        ?.filterIsInstance<SbServerTxSuccessResponseSuccessItem.SbServerTxSuccessResponseSuccessItemSave>()
        ?.firstOrNull { it.entityType == "placement_order_line" }
    val entity = saveItem?.entity
    val placedLineDto = when (entity) {
        null -> null
        is JsonElement -> runCatching { gson.fromJson(entity, PlacedLineEntityDto::class.java) }.getOrNull()
        else -> runCatching { gson.fromJson(gson.toJsonTree(entity), PlacedLineEntityDto::class.java) }.getOrNull()
    }
    return PlaceLineResult(
        placedQuantity = placedLineDto?.placedQuantity ?: fallbackQuantity,
    )
}

/**
 * Turns a failed transaction body into an error. A WithMessage error is returned only when the
 * body parses as an error transaction response whose first entry has a String "errorMessage".
 * Every other body, including an empty responses list, gives an unknown error with the status.
 */
private fun placementTxError(rawJson: String, status: HttpStatusCode): SbServerResponseError {
    val txResponse = parseSbServerTxResponseJson(rawJson)
    val errorMsg = (txResponse as? SbServerTxResponse.SbServerTxSuccessResponseError)?.responses?.firstOrNull()?.get("errorMessage") as? String
    return if (errorMsg != null) SbServerResponseError.SbServerResponseErrorWithMessage(status, errorMsg)
    else SbServerResponseError.SbServerResponseErrorUnknown(status)
}

suspend fun sbServerRestSavePlacementOrderLine(
    sbAuthMachinery: SBAuthMachinery,
    placementOrderId: String,
    lineId: String,
    placedQuantity: BigDecimal,
    placedByUserId: String,
): Either<SbServerResponseError, PlaceLineResult> {
    val sbHttpRequest: suspend () -> Either<SbServerResponseError, PlaceLineResult> =
        {
            either {
                val url = "${sbAuthMachinery.config.serverRestUrl}/tenants/${sbAuthMachinery.tenantId}/placement_orders"
                val response = httpClient.post(url) {
                    header(HttpHeaders.Authorization, "Bearer ${sbAuthMachinery.accessToken}")
                    contentType(ContentType.Application.Json)
                    // One transaction patches the order, identified only by its id, together with
                    // a single line and its new placedQuantity. toPlainString keeps exponent
                    // notation out of the request, so 1E+1 is sent as "10".
                    setBody(mapOf(
                        "placedByUserId" to placedByUserId,
                        "placementOrderTx" to mapOf(
                            "type" to "patch",
                            "form" to mapOf(
                                "id" to placementOrderId,
                            ),
                        ),
                        "placementOrderLineTxs" to listOf(
                            mapOf(
                                "type" to "patch",
                                "form" to mapOf(
                                    "id" to lineId,
                                    "placedQuantity" to placedQuantity.toPlainString(),
                                ),
                            ),
                        ),
                    ))
                    method = HttpMethod.Post
                }
                // The body is read before the status check because both branches need it: success
                // parses it into a result, and failure scans it for an error message.
                val raw = response.bodyAsText()
                if (response.status.isSuccess()) {
                    // The requested quantity is passed as the fallback, so the result echoes what
                    // was sent whenever the server's reply lacks the saved line.
                    sbServerTxResponseToPlaceLineResult(parseSbServerTxResponseJson(raw), placedQuantity)
                } else raise(placementTxError(raw, response.status))
            }
        }
    return sbAuthedServerCall(
        sbAuthMachinery,
        sbHttpRequest,
    )
}

suspend fun sbServerRestConfirmPlacementOrder(
    sbAuthMachinery: SBAuthMachinery,
    placementOrderId: String,
    confirmedByUserId: String,
): Either<SbServerResponseError, Unit> {
    val sbHttpRequest: suspend () -> Either<SbServerResponseError, Unit> =
        {
            either {
                val url = "${sbAuthMachinery.config.serverRestUrl}/tenants/${sbAuthMachinery.tenantId}/placement_orders/$placementOrderId/confirm"
                val response = httpClient.post(url) {
                    header(HttpHeaders.Authorization, "Bearer ${sbAuthMachinery.accessToken}")
                    contentType(ContentType.Application.Json)
                    setBody(mapOf("confirmedByUserId" to confirmedByUserId))
                    method = HttpMethod.Post
                }
                // A successful confirm ignores the body and yields Unit. The body is read only on
                // failure, to pull out an error message.
                if (!response.status.isSuccess()) raise(placementTxError(response.bodyAsText(), response.status))
            }
        }
    return sbAuthedServerCall(sbAuthMachinery, sbHttpRequest)
}
