/*
 * Calls the warehouse server's device picking REST endpoints through one shared Ktor client that
 * encodes and decodes JSON with Gson. Each endpoint function builds its URL from the configured
 * server REST URL and sends the SBAuthMachinery access token as a bearer header. It runs its
 * request inside an Arrow either block wrapped in sbAuthedServerCall, and a non-success status
 * raises an unknown-status error. sbServerCall turns thrown IOExceptions into network errors and
 * other exceptions into unexpected errors. toUserMessage maps any of these errors to a localized
 * string, checking the live network state for network failures.
 */
package no.evvilin.warehouse.homeless

import android.content.Context
import arrow.core.Either
import arrow.core.left
import arrow.core.raise.either
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.gson.gson
import java.io.IOException
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import no.evvilin.warehouse.R

/**
 * Header name paired with the literal version string set in warehouseAppVersionHeader.
 */
const val WAREHOUSE_APP_VERSION_HEADER = "X-Evvilin-Warehouse-App-Version"

/**
 * A single top-level client is reused by every endpoint function below, so plugin and engine
 * settings here apply to all of them.
 */
val httpClient = HttpClient(OkHttp) {
    install(Logging) {
        // BODY logs the request and response lines and bodies but not headers, so JSON payloads
        // appear in the log while the Authorization header does not.
        level = LogLevel.BODY
    }
    install(ContentNegotiation) {
        // Gson does both directions: setBody serializes the request maps and body<T>() maps
        // response JSON onto the response classes by field name.
        gson()
    }
    engine {
        config {
            // OkHttp follows server redirects itself, so callers only see the final response
            // status.
            followRedirects(true)
        }
    }
}

// The JVM name keeps it apart from the getter of httpClient.
@JvmName("sharedHttpClient")
fun getHttpClient(): HttpClient = httpClient

fun HttpRequestBuilder.warehouseAppVersionHeader() {
    // The list, production-list, assigned-lines and zone-assign calls add this header; the pick,
    // unassign and confirm calls do not call it.
    header(WAREHOUSE_APP_VERSION_HEADER, "20")
}

/**
 * The when is exhaustive over the four error subtypes, so adding a subtype to
 * SbServerResponseError requires a branch here.
 */
fun SbServerResponseError.toUserMessage(context: Context): String = when (this) {
    is SbServerResponseError.SbServerResponseErrorUnknown ->
        context.getString(R.string.server_error_status, status.value)

    is SbServerResponseError.SbServerResponseErrorWithMessage ->
        message

    is SbServerResponseError.SbServerResponseErrorNetwork -> {
        // The network state is sampled when the message is built, not when the request failed, so
        // the text reflects connectivity at display time.
        val state = currentNetworkState(context)
        context.getString(
            when (state) {
                NetworkState.OFFLINE -> R.string.network_error_offline
                NetworkState.NO_INTERNET -> R.string.network_error_no_internet
                NetworkState.CAPTIVE_PORTAL -> R.string.network_error_captive_portal
                // The device reports a working connection, so the failure is attributed to the
                // server side.
                NetworkState.ONLINE -> R.string.network_error_server
            }
        )
    }

    is SbServerResponseError.SbServerResponseErrorUnexpected ->
        context.getString(
            R.string.server_error_unexpected,
            cause.message ?: cause::class.simpleName,
        )
}

/**
 * Runs [call], turning an [IOException] into a network error and any other exception
 * into an unexpected error. Cancellation is rethrown.
 */
suspend fun <T> sbServerCall(
    call: suspend () -> Either<SbServerResponseError, T>
): Either<SbServerResponseError, T> = try {
    // A Left returned by call passes through unchanged; only thrown exceptions are converted.
    call()
} catch (e: CancellationException) {
    // This catch must stay before the generic Exception branch, otherwise coroutine cancellation
    // would be swallowed and reported as an unexpected error.
    throw e
} catch (e: IOException) {
    // IOException is caught before Exception so transport failures get the network message that
    // checks connectivity.
    SbServerResponseError.SbServerResponseErrorNetwork(e).left()
} catch (e: Exception) {
    SbServerResponseError.SbServerResponseErrorUnexpected(e).left()
}

/**
 * Queries unassigned, released picking lists and batches; the body is {"criteria": ...,
 * "includeAssigned": false, "pickingListStatus": "RELEASED"}, with only criteria varying per call
 * and defaulting to an empty criteria object.
 */
suspend fun sbServerRestPickingListAndPickingBatchQueries (
    sbAuthMachinery: SBAuthMachinery,
    criteria: PickingListAndPickingBatchQueryCriteria = PickingListAndPickingBatchQueryCriteria(),
): Either<SbServerResponseError, List<PickingListAndPickingBatchQueryResponseItem>> =
    sbAuthedServerCall ( sbAuthMachinery ) { either {
        val response = httpClient.post("${sbAuthMachinery.config.serverRestUrl}/v1/device/picking/list_and_batch_queries") {
            header ( "Authorization", "Bearer ${sbAuthMachinery.accessToken}" )
            warehouseAppVersionHeader()
            contentType ( ContentType.Application.Json )
            setBody ( mapOf(
                "criteria" to criteria,
                "includeAssigned" to false,
                "pickingListStatus" to "RELEASED",
            ) )
        }

        // Check status
        if ( ! response.status.isSuccess() ) {
            // raise short-circuits the either block, so the body is never read and the caller gets
            // Left carrying the HTTP status.
            raise (SbServerResponseError.SbServerResponseErrorUnknown(response.status))
        }

        // Get JSON
        response.body<PickingListAndPickingBatchQueriesResponse>().rows
    }

}

/**
 * Sends only zone ids nested under criteria, e.g. listOf("A","B") becomes
 * {"criteria":{"warehouseZoneId":["A","B"]}}; an empty list is sent as an empty array.
 */
suspend fun sbServerRestProductionPickingListAndPickingBatchQueries(
    sbAuthMachinery: SBAuthMachinery,
    warehouseZoneIds: List<String>,
): Either<SbServerResponseError, List<PickingListAndPickingBatchQueryResponseItem>> =
    sbAuthedServerCall(sbAuthMachinery) {
        either {
            val response =
                httpClient.post(
                    "${sbAuthMachinery.config.serverRestUrl}/v1/device/picking/production_list_and_batch_queries",
                ) {
                    header("Authorization", "Bearer ${sbAuthMachinery.accessToken}")
                    warehouseAppVersionHeader()
                    contentType(ContentType.Application.Json)
                    setBody(mapOf("criteria" to mapOf("warehouseZoneId" to warehouseZoneIds)))
                }
            if (!response.status.isSuccess()) {
                raise(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
            }
            response.body<PickingListAndPickingBatchQueriesResponse>().rows
        }
    }

const val PICKING_LIST_LINE_TYPE_NON_INVENTORY_TRACKED = "NON_INVENTORY_TRACKED"

/**
 * True only for an exact match on the line type string; any other value gives false.
 */
fun PickingListLineEntityExtended.isQuantityConfirmation(): Boolean =
    pickingListLineType == PICKING_LIST_LINE_TYPE_NON_INVENTORY_TRACKED

/**
 * A GET with no body; the content type header is still set, and the result is the pickingListLines
 * field of the decoded response.
 */
suspend fun sbServerRestGetAssignedPickingListLines(
    sbAuthMachinery: SBAuthMachinery,
): Either<SbServerResponseError, List<AssignedPickingListLineResponseItem>> =
    sbAuthedServerCall(sbAuthMachinery) {
        either {
            val response =
                httpClient.get(
                    "${sbAuthMachinery.config.serverRestUrl}/v1/device/picking/assigned_lines",
                ) {
                    header("Authorization", "Bearer ${sbAuthMachinery.accessToken}")
                    warehouseAppVersionHeader()
                    contentType(ContentType.Application.Json)
                }
            if (!response.status.isSuccess()) {
                raise(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
            }
            response.body<AssignedPickingListLinesResponse>().pickingListLines
        }
    }

/**
 * Assigns one zone of a picking list; both ids are interpolated into the path as given, and a
 * successful response yields Unit with its body ignored.
 */
suspend fun sbServerRestAssignPickingListZone(sbAuthMachinery: SBAuthMachinery, itemId: String, warehouseZoneId: String): Either<SbServerResponseError, Unit> =
    sbAuthedServerCall ( sbAuthMachinery ) { either {
        val response = httpClient.put("${sbAuthMachinery.config.serverRestUrl}/v1/device/picking/lists/${itemId}/zones/${warehouseZoneId}/assign") {
            header ( "Authorization", "Bearer ${sbAuthMachinery.accessToken}" )
            warehouseAppVersionHeader()
            contentType ( ContentType.Application.Json )
        }

        // Check status
        if ( ! response.status.isSuccess() ) {
            raise (SbServerResponseError.SbServerResponseErrorUnknown(response.status))
        }
    }

}

/**
 * Same contract as the picking list zone assignment, but against the batches path.
 */
suspend fun sbServerRestAssignPickingBatchZone(sbAuthMachinery: SBAuthMachinery, itemId: String, warehouseZoneId: String): Either<SbServerResponseError, Unit> =
    sbAuthedServerCall ( sbAuthMachinery ) { either {
        val response = httpClient.put("${sbAuthMachinery.config.serverRestUrl}/v1/device/picking/batches/${itemId}/zones/${warehouseZoneId}/assign") {
            header ( "Authorization", "Bearer ${sbAuthMachinery.accessToken}" )
            warehouseAppVersionHeader()
            contentType ( ContentType.Application.Json )
        }

        // Check status
        if ( ! response.status.isSuccess() ) {
            raise (SbServerResponseError.SbServerResponseErrorUnknown(response.status))
        }
    }

}

/**
 * Posts a single-element lines array; pickedByUserId may be null and is passed into the body map
 * as is.
 */
suspend fun sbServerRestPerformPickingOfPickingListLine ( sbAuthMachinery: SBAuthMachinery, pickingListLineId: String, pickedQuantity: BigDecimal, pickedByUserId: String? ): Either<SbServerResponseError, SbServerTxResponse> =
    sbAuthedServerCall ( sbAuthMachinery ) { either {
        val response = httpClient.post("${sbAuthMachinery.config.serverRestUrl}/v1/device/picking/lines") {
            header ( "Authorization", "Bearer ${sbAuthMachinery.accessToken}" )
            contentType ( ContentType.Application.Json )

            setBody(
                mapOf<String, Any?>(
                    "pickedByUserId" to pickedByUserId,
                    "lines" to listOf ( mapOf (
                        "pickingListLineId" to pickingListLineId,
                        "pickedQuantity" to pickedQuantity.toPlainString(),
                    ) )
                )
            )
        }

        // Check status
        if ( ! response.status.isSuccess() ) {
            raise (SbServerResponseError.SbServerResponseErrorUnknown(response.status))
        }

        // The raw response text goes to parseSbServerTxResponseJson instead of Gson's body<T>(),
        // and its result becomes the value of the either block.
        parseSbServerTxResponseJson(response.bodyAsText())
    }

}

/**
 * Sends a POST with no body; success is judged only by the status code.
 */
suspend fun sbServerRestUnassignPickingLists(sbAuthMachinery: SBAuthMachinery): Either<SbServerResponseError, Unit> =
    sbAuthedServerCall ( sbAuthMachinery ) { either {
        val response = httpClient.post("${sbAuthMachinery.config.serverRestUrl}/v1/device/picking/unassign") {
            header ( "Authorization", "Bearer ${sbAuthMachinery.accessToken}" )
            contentType ( ContentType.Application.Json )
        }

        // Check status
        if ( ! response.status.isSuccess() ) {
            raise (SbServerResponseError.SbServerResponseErrorUnknown(response.status))
        }
    }

}

/**
 * Confirms all given picking lists in one request, with an optional confirming user id alongside
 * the id list; a successful response yields Unit.
 */
suspend fun sbServerRestConfirmPickingLists(sbAuthMachinery: SBAuthMachinery, pickingListIds: List<String>, confirmedByUserId: String?): Either<SbServerResponseError, Unit> =
    sbAuthedServerCall ( sbAuthMachinery ) { either {
        // Create input map
        val inputMap = mapOf<String, Any?> (
            "pickingListIds" to pickingListIds,
            "confirmedByUserId" to confirmedByUserId,
        )

        // Call server (REST)
        val url = "${sbAuthMachinery.config.serverRestUrl}/v1/device/picking/confirm"

        // Call
        val response = httpClient.post(url) {
            header ( "Authorization", "Bearer ${sbAuthMachinery.accessToken}" )
            contentType(ContentType.Application.Json)

            // JSON-data
            setBody(inputMap)
        }

        // Check status
        if ( ! response.status.isSuccess() ) { raise ( SbServerResponseError.SbServerResponseErrorUnknown( status = response.status ) ) }
    } }
