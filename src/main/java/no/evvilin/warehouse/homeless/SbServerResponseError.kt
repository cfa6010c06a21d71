/*
 * Errors from server calls: two carry an HTTP status, which is checked for 401 before a retry, and
 * two wrap a caught exception.
 */
package no.evvilin.warehouse.homeless

import io.ktor.http.HttpStatusCode

sealed class SbServerResponseError {
    data class SbServerResponseErrorWithMessage(
        val status: HttpStatusCode,
        val message: String,
    ) : SbServerResponseError()
    data class SbServerResponseErrorNetwork(val cause: Exception) : SbServerResponseError()
    data class SbServerResponseErrorUnexpected(val cause: Exception) : SbServerResponseError()
    data class SbServerResponseErrorUnknown(val status: HttpStatusCode) : SbServerResponseError()
}
