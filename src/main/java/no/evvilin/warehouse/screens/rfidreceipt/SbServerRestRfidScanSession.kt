/*
 * Wraps the device's RFID scan-session REST calls: join a session, fetch its lines, and post a
 * batch of EPCs. Each public function builds a Ktor request lambda and hands it with a Gson parser
 * to rfidScanSessionCall. That helper runs the request inside sbAuthedServerCall and reads the
 * body once. A 2xx status is parsed into Ok, and a recognised refusal becomes Refused. Any other
 * failure raises SbServerResponseErrorUnknown as the Left value.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import arrow.core.Either
import arrow.core.raise.either
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.getHttpClient
import no.evvilin.warehouse.homeless.sbAuthedServerCall

/**
 * One Gson instance is shared by the three parsers below, which map a success body onto its result
 * type.
 */
private val gson = Gson()

/**
 * Malformed JSON throws from Gson instead of yielding null, so the exception leaves
 * rfidScanSessionCall unhandled by its either block.
 */
fun parseRfidScanSessionJoinInfo(json: String): RfidScanSessionJoinInfo =
    gson.fromJson(json, RfidScanSessionJoinInfo::class.java)

fun parseRfidScanSessionLines(json: String): RfidScanSessionLines =
    gson.fromJson(json, RfidScanSessionLines::class.java)

fun parseRfidEpcBatchResponse(json: String): RfidEpcBatchResponse =
    gson.fromJson(json, RfidEpcBatchResponse::class.java)

/**
 * Map an RFID-scope refusal to its typed outcome, or null when the status is an unknown
 * failure (the caller raises the generic error for null).
 *
 * 403 maps to WrongScope only for the DEVICE_APP_SCOPE error code; 404/409 are the
 * RFID-specific conditions, discriminated by the 409 customErrorType.
 */
fun rfidRefusalOf(status: Int, body: String): RfidScanSessionRefusal? = when (status) {
    // For example, a 403 with body {"errorCode":"DEVICE_APP_SCOPE"} gives WrongScope. Any other
    // 403 gives null and so the generic error.
    403 -> if (topLevelErrorCodeOf(body) == "DEVICE_APP_SCOPE") RfidScanSessionRefusal.WrongScope else null
    404 -> RfidScanSessionRefusal.NotFound
    // A 409 reads error.customErrorData.customErrorType. An unknown or missing type falls back to
    // the generic error.
    409 -> when (customErrorTypeOf(body)) {
        "RFID_SCAN_SESSION_ENDED" -> RfidScanSessionRefusal.Ended
        "RFID_SCAN_SESSION_FULL" -> RfidScanSessionRefusal.Full
        else -> null
    }
    else -> null
}

/**
 * Every parse or shape failure is swallowed to null: a non-JSON body, an array or a non-string
 * errorCode. An unreadable body therefore never matches a refusal.
 */
private fun topLevelErrorCodeOf(body: String): String? = try {
    JsonParser.parseString(body).asJsonObject.get("errorCode")?.asString
} catch (e: Throwable) {
    null
}

/**
 * getAsJsonObject throws when "error" exists but is not an object. That throw lands in the catch
 * and yields null, like a missing key.
 */
private fun customErrorTypeOf(body: String): String? = try {
    JsonParser.parseString(body).asJsonObject
        .getAsJsonObject("error")
        ?.getAsJsonObject("customErrorData")
        ?.get("customErrorType")?.asString
} catch (e: Throwable) {
    null
}

/**
 * The request is passed as a suspend lambda, so the URL and access token are evaluated only when
 * sbAuthedServerCall invokes it.
 */
private suspend fun <T> rfidScanSessionCall(
    sbAuthMachinery: SBAuthMachinery,
    request: suspend () -> HttpResponse,
    parse: (String) -> T,
): Either<SbServerResponseError, RfidScanSessionCall<T>> =
    sbAuthedServerCall(sbAuthMachinery) {
        either {
            val response = request()
            // The body is read before the status check because both the parser and rfidRefusalOf
            // need it.
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                RfidScanSessionCall.Ok(parse(body))
            } else {
                val refusal = rfidRefusalOf(response.status.value, body)
                if (refusal != null) {
                    RfidScanSessionCall.Refused(refusal)
                } else {
                    // raise short-circuits the either block, so the result is Left carrying the
                    // raw HTTP status.
                    raise(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
                }
            }
        }
    }

/**
 * For example, path "join" gives serverRestUrl/v1/device/rfid_scan_sessions/<sessionId>/join. The
 * sessionId is inserted as given.
 */
private fun sessionUrl(sbAuthMachinery: SBAuthMachinery, sessionId: String, path: String) =
    "${sbAuthMachinery.config.serverRestUrl}/v1/device/rfid_scan_sessions/$sessionId/$path"

suspend fun sbServerRestRfidJoin(
    sbAuthMachinery: SBAuthMachinery,
    sessionId: String,
): Either<SbServerResponseError, RfidScanSessionCall<RfidScanSessionJoinInfo>> {
    return rfidScanSessionCall(sbAuthMachinery, {
        val httpClient = getHttpClient()
        val url = sessionUrl(sbAuthMachinery, sessionId, "join")
        HttpStatement(
            HttpRequestBuilder().apply {
                url(url)
                // The token is read here, at request time, from the shared SBAuthMachinery.
                header(HttpHeaders.Authorization, "Bearer ${sbAuthMachinery.accessToken}")
                method = HttpMethod.Post
            },
            httpClient
        ).execute()
    }, ::parseRfidScanSessionJoinInfo)
}

suspend fun sbServerRestRfidLines(
    sbAuthMachinery: SBAuthMachinery,
    sessionId: String,
): Either<SbServerResponseError, RfidScanSessionCall<RfidScanSessionLines>> {
    return rfidScanSessionCall(sbAuthMachinery, {
        val httpClient = getHttpClient()
        val url = sessionUrl(sbAuthMachinery, sessionId, "lines")
        HttpStatement(
            HttpRequestBuilder().apply {
                url(url)
                header(HttpHeaders.Authorization, "Bearer ${sbAuthMachinery.accessToken}")
                method = HttpMethod.Get
            },
            httpClient
        ).execute()
    }, ::parseRfidScanSessionLines)
}

suspend fun sbServerRestRfidPostEpcBatch(
    sbAuthMachinery: SBAuthMachinery,
    sessionId: String,
    readSetId: String,
    epcs: List<String>,
): Either<SbServerResponseError, RfidScanSessionCall<RfidEpcBatchResponse>> {
    return rfidScanSessionCall(sbAuthMachinery, {
        val httpClient = getHttpClient()
        val url = sessionUrl(sbAuthMachinery, sessionId, "epc_batches")
        HttpStatement(
            HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(url)
                header(HttpHeaders.Authorization, "Bearer ${sbAuthMachinery.accessToken}")
                contentType(ContentType.Application.Json)
                // Sends a JSON object with the read-set id and the EPC list, in list order.
                setBody(mapOf("readSetId" to readSetId, "epcs" to epcs))
                method = HttpMethod.Post
            },
            httpClient
        ).execute()
    }, ::parseRfidEpcBatchResponse)
}
