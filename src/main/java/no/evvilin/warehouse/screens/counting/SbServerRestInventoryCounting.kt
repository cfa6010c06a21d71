/*
 * Wraps the server's inventory counting REST endpoints, all under one tenant's URL. Each call runs
 * inside sbAuthedServerCall with the shared SBAuthMachinery, which supplies the base URL, the
 * tenant id and the bearer token. The request is built inside an Arrow either block, and any
 * non-2xx status becomes SbServerResponseErrorUnknown carrying that status. The task query is read
 * through the client's typed body decoding, while the single task and scan results are read as raw
 * text and parsed with Gson. The four write actions share postInventoryCountTx and give Unit on
 * success; quantities are sent as plain decimal strings.
 */
package no.evvilin.warehouse.screens.counting

import arrow.core.Either
import arrow.core.raise.either
import arrow.core.raise.context.raise
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.math.BigDecimal
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.httpClient
import no.evvilin.warehouse.homeless.sbAuthedServerCall

/**
 * Queries inventory count tasks server-side, filtered to [criteria] and
 * ordered by creation time, newest first (first 500 rows).
 */
suspend fun sbServerRestInventoryCountTaskQueries(
    sbAuthMachinery: SBAuthMachinery,
    criteria: InventoryCountTaskQueryCriteria = InventoryCountTaskQueryCriteria(),
): Either<SbServerResponseError, List<InventoryCountTaskQueryResponseItem>> =
    sbAuthedServerCall(sbAuthMachinery) {
        // Inside either, raise ends the block early with a Left, and the last expression becomes
        // the Right value.
        either {
            val response =
                httpClient.post {
                    method = HttpMethod.Post
                    url("${sbAuthMachinery.config.serverRestUrl}/tenants/${sbAuthMachinery.tenantId}/inventory_count_task_queries")
                    // The token is read from sbAuthMachinery each time this block runs, so the
                    // request uses whatever token the machinery holds at that moment.
                    header("Authorization", "Bearer ${sbAuthMachinery.accessToken}")
                    contentType(ContentType.Application.Json)
                    // The window is fixed at startRow 0 to endRow 500, and no further page is
                    // requested, so tasks outside it never reach the caller.
                    setBody(
                        mapOf(
                            "startRow" to 0,
                            "endRow" to 500,
                            "criteria" to criteria,
                            "orderBy" to listOf(mapOf("field" to "createdTime", "direction" to "desc")),
                        ),
                    )
                }

            // For a failing status such as 404, the body is never read; only the status is kept in
            // the error.
            if (!response.status.isSuccess()) {
                raise(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
            }

            // Only the rows list is returned, and the rest of the response envelope is dropped.
            response.body<InventoryCountTaskQueriesResponse>().rows
        }
    }

/**
 * Without a Gson argument, a new Gson is created on each call. Malformed JSON throws from Gson
 * rather than becoming a Left, so callers of this function see an exception.
 */
fun parseInventoryCountTaskForCountingJson(
    rawJson: String,
    gson: Gson = Gson(),
): InventoryCountTaskForCounting = gson.fromJson(rawJson, InventoryCountTaskForCounting::class.java)

/**
 * Fetches one task by id from its for_counting path, in the form the counting screen uses.
 */
suspend fun sbServerRestGetInventoryCountTaskForCounting(
    sbAuthMachinery: SBAuthMachinery,
    taskId: String,
): Either<SbServerResponseError, InventoryCountTaskForCounting> =
    sbAuthedServerCall(sbAuthMachinery) {
        either {
            val response =
                httpClient.get {
                    url("${sbAuthMachinery.config.serverRestUrl}/tenants/${sbAuthMachinery.tenantId}/inventory_count_tasks/$taskId/for_counting")
                    header("Authorization", "Bearer ${sbAuthMachinery.accessToken}")
                }

            if (!response.status.isSuccess()) {
                raise(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
            }

            // The body is taken as text and parsed with Gson instead of the client's typed body
            // decoding.
            parseInventoryCountTaskForCountingJson(response.bodyAsText())
        }
    }

/**
 * Shared POST for the write actions. The path is joined right after the tenant id with no
 * separator, so it must start with a slash: the path "/inventory_count_tasks/confirm" gives
 * ".../tenants/{tenantId}/inventory_count_tasks/confirm".
 */
private suspend fun postInventoryCountTx(
    sbAuthMachinery: SBAuthMachinery,
    path: String,
    body: Map<String, Any?>,
): Either<SbServerResponseError, Unit> =
    sbAuthedServerCall(sbAuthMachinery) {
        either {
            val response =
                httpClient.post {
                    method = HttpMethod.Post
                    url("${sbAuthMachinery.config.serverRestUrl}/tenants/${sbAuthMachinery.tenantId}$path")
                    header("Authorization", "Bearer ${sbAuthMachinery.accessToken}")
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }

            if (!response.status.isSuccess()) {
                raise(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
            }
            // The response body is ignored, and any success status gives Unit.
            Unit
        }
    }

/** Saves the counted quantity for one line; a null [countedQuantity] is sent as null. */
suspend fun sbServerRestSaveInventoryCountLine(
    sbAuthMachinery: SBAuthMachinery,
    taskId: String,
    lineId: String,
    countedQuantity: BigDecimal?,
    countedByUserId: String?,
): Either<SbServerResponseError, Unit> =
    postInventoryCountTx(
        sbAuthMachinery,
        "/inventory_count_lines/save",
        mapOf(
            "inventoryCountTaskId" to taskId,
            "countedByUserId" to countedByUserId,
            "updates" to listOf(
                mapOf(
                    "lineId" to lineId,
                    "countedQuantity" to countedQuantity?.toPlainString(),
                ),
            ),
        ),
    )

/**
 * Marks one task bin complete by sending only its bin id.
 */
suspend fun sbServerRestMarkInventoryCountBinComplete(
    sbAuthMachinery: SBAuthMachinery,
    taskBinId: String,
): Either<SbServerResponseError, Unit> =
    postInventoryCountTx(
        sbAuthMachinery,
        "/inventory_count_task_bins/complete",
        mapOf("inventoryCountTaskBinId" to taskBinId),
    )

/** Confirms the count task [taskId] on behalf of [confirmedByUserId]. */
suspend fun sbServerRestConfirmInventoryCountTask(
    sbAuthMachinery: SBAuthMachinery,
    taskId: String,
    confirmedByUserId: String,
): Either<SbServerResponseError, Unit> =
    postInventoryCountTx(
        sbAuthMachinery,
        "/inventory_count_tasks/confirm",
        mapOf(
            "inventoryCountTaskId" to taskId,
            "confirmedByUserId" to confirmedByUserId,
        ),
    )

/** Adds a counted line for [skuId] in [binLocationId] to the task [taskId]. */
suspend fun sbServerRestAddInventoryCountLine(
    sbAuthMachinery: SBAuthMachinery,
    taskId: String,
    binLocationId: String,
    skuId: String,
    countedQuantity: BigDecimal,
    countedByUserId: String?,
): Either<SbServerResponseError, Unit> =
    postInventoryCountTx(
        sbAuthMachinery,
        "/inventory_count_lines/add",
        mapOf(
            "inventoryCountTaskId" to taskId,
            "binLocationId" to binLocationId,
            "skuId" to skuId,
            "countedQuantity" to countedQuantity.toPlainString(),
            "countedByUserId" to countedByUserId,
        ),
    )

/** Parses the `results` of a scan response; entries of unknown type or with missing fields are skipped. */
fun parseInventoryCountScanResponseJson(rawJson: String): List<InventoryCountScanOutcome> {
    // Gson throws if the text is malformed or the root is not an object, for example a top-level
    // array.
    val root = JsonParser.parseString(rawJson).asJsonObject
    val resultsElement = root.get("results")
    // A missing or non-array results field is treated the same as an empty result: an empty list.
    if (resultsElement == null || !resultsElement.isJsonArray) {
        return emptyList()
    }
    return resultsElement.asJsonArray.mapNotNull { element ->
        val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        // A type that is missing or JSON null falls to the else branch, and that entry is skipped.
        when (obj.get("type")?.takeIf { !it.isJsonNull }?.asString) {
            "line" -> {
                // Each required field that is missing or JSON null drops the whole entry instead
                // of failing the parse.
                val id = obj.get("id")?.takeIf { !it.isJsonNull }?.asString ?: return@mapNotNull null
                val binLocationId =
                    obj.get("binLocationId")?.takeIf { !it.isJsonNull }?.asString ?: return@mapNotNull null
                val skuId = obj.get("skuId")?.takeIf { !it.isJsonNull }?.asString ?: return@mapNotNull null
                // The quantity must be a primitive. Both the number 12.5 and the string "12.5"
                // give a BigDecimal of 12.5, while a non-numeric string throws.
                val countedQuantity =
                    obj.get("countedQuantity")
                        ?.takeIf { it.isJsonPrimitive }
                        ?.asJsonPrimitive
                        ?.asBigDecimal ?: return@mapNotNull null
                // A JSON null is not a primitive, so an absent flag and a null flag both become
                // false.
                val isUnexpected =
                    obj.get("isUnexpected")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
                InventoryCountScanOutcome.LineCounted(
                    lineId = id,
                    binLocationId = binLocationId,
                    skuId = skuId,
                    countedQuantity = countedQuantity,
                    isUnexpected = isUnexpected,
                )
            }
            "unresolvedScan" -> {
                // An unresolved scan keeps only its id and the barcode as returned by the server.
                val id = obj.get("id")?.takeIf { !it.isJsonNull }?.asString ?: return@mapNotNull null
                val barcode = obj.get("barcode")?.takeIf { !it.isJsonNull }?.asString ?: return@mapNotNull null
                InventoryCountScanOutcome.UnresolvedScan(unresolvedScanId = id, barcode = barcode)
            }
            else -> null
        }
    }
}

/**
 * Posts one barcode scan for a bin, and the server's reply can hold several outcomes. Those can be
 * counted lines, unresolved scans, or both.
 */
suspend fun sbServerRestInventoryCountScan(
    sbAuthMachinery: SBAuthMachinery,
    taskId: String,
    binLocationId: String,
    barcode: String,
    countedByUserId: String?,
): Either<SbServerResponseError, List<InventoryCountScanOutcome>> =
    sbAuthedServerCall(sbAuthMachinery) {
        either {
            val response =
                httpClient.post {
                    method = HttpMethod.Post
                    url("${sbAuthMachinery.config.serverRestUrl}/tenants/${sbAuthMachinery.tenantId}/inventory_count_tasks/scan")
                    header("Authorization", "Bearer ${sbAuthMachinery.accessToken}")
                    contentType(ContentType.Application.Json)
                    setBody(
                        mapOf<String, String?>(
                            "inventoryCountTaskId" to taskId,
                            "binLocationId" to binLocationId,
                            "barcode" to barcode,
                            "countedByUserId" to countedByUserId,
                        ),
                    )
                }

            if (!response.status.isSuccess()) {
                raise(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
            }

            // Going through parseInventoryCountScanResponseJson means unknown or incomplete
            // entries are dropped rather than failing the whole call.
            parseInventoryCountScanResponseJson(response.bodyAsText())
        }
    }
