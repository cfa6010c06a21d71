/*
 * Fetches the picking filter options and pages of matching customers from the server REST API,
 * returning each as an Either with a server response error on the left. Both functions run inside
 * sbAuthedServerCall. Each builds a request from the auth object's base URL and bearer token,
 * executes it, and decodes the body only when the status is a success.
 */
package no.evvilin.warehouse.screens.picking

import arrow.core.Either
import arrow.core.raise.either
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.getHttpClient
import no.evvilin.warehouse.homeless.sbAuthedServerCall

suspend fun sbServerRestPickingFilterOptions(
    auth: SBAuthMachinery,
): Either<SbServerResponseError, PickingFilterOptions> =
    sbAuthedServerCall(auth) {
        // Inside either, raise ends the block with a Left, and the value of the last expression
        // becomes the Right.
        either {
            val httpClient: HttpClient = getHttpClient()
            val requestUrl = "${auth.config.serverRestUrl}/v1/device/picking/filter_options"

            val requestBuilder = HttpRequestBuilder().apply {
                url(requestUrl)
                header(HttpHeaders.Authorization, "Bearer ${auth.accessToken}")
                method = HttpMethod.Get
            }

            // The status is checked before the body is read, so a failed response is never decoded
            // as PickingFilterOptions.
            val response = HttpStatement(requestBuilder, httpClient).execute()

            if (response.status.isSuccess()) {
                response.body<PickingFilterOptions>()
            } else {
                // Any non-success status, whatever its code, maps to the one unknown-error case
                // that carries that status.
                raise(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
            }
        }
    }

suspend fun sbServerRestPickingCustomers(
    auth: SBAuthMachinery,
    query: String,
    startRow: Int,
): Either<SbServerResponseError, PickingCustomerPage> =
    sbAuthedServerCall(auth) {
        either {
            val httpClient: HttpClient = getHttpClient()
            val requestUrl = "${auth.config.serverRestUrl}/v1/device/picking/customer_queries"

            val requestBuilder = HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(requestUrl)
                header(HttpHeaders.Authorization, "Bearer ${auth.accessToken}")
                contentType(ContentType.Application.Json)
                // The search text and the row to start from travel in the JSON body, which is why
                // this query uses POST rather than URL parameters.
                setBody(
                    mapOf(
                        "query" to query,
                        "startRow" to startRow,
                    )
                )
                method = HttpMethod.Post
            }

            val response = HttpStatement(requestBuilder, httpClient).execute()

            if (response.status.isSuccess()) {
                response.body<PickingCustomerPage>()
            } else {
                // As with the filter options, every failing status becomes the unknown error with
                // that status.
                raise(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
            }
        }
    }
