/*
 * Sends a staff PIN code to the server and maps the reply to a StaffPinUser, null, or an
 * SbServerResponseError. The request runs inside sbAuthedServerCall on the shared httpClient, with
 * the URL, tenant and bearer token all read from the SBAuthMachinery passed in. The either block
 * returns early through raise for unexpected statuses. Success bodies are decoded by
 * parseStaffPinUserJson.
 */
package no.evvilin.warehouse.screens.staffpin

import arrow.core.Either
import arrow.core.raise.either
import com.google.gson.Gson
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.httpClient
import no.evvilin.warehouse.homeless.sbAuthedServerCall

/**
 * Gson fills StaffPinUser by matching JSON field names to property names; a new Gson is created on
 * each call unless the caller supplies one.
 */
fun parseStaffPinUserJson(rawJson: String, gson: Gson = Gson()): StaffPinUser =
    gson.fromJson(rawJson, StaffPinUser::class.java)

/**
 * Calls `POST /tenants/{tenantId}/validate_staff_pin_code` with the given PIN.
 * Returns null on HTTP 404, the parsed staff user on success, and raises an unknown
 * server error for any other status.
 */
suspend fun sbServerRestValidateStaffPinCode(
    sbAuthMachinery: SBAuthMachinery,
    pinCode: String
): Either<SbServerResponseError, StaffPinUser?> =
    sbAuthedServerCall(sbAuthMachinery = sbAuthMachinery) {
        either {
            val response = httpClient.post("${sbAuthMachinery.config.serverRestUrl}/tenants/${sbAuthMachinery.tenantId}/validate_staff_pin_code") {
                header("Authorization", "Bearer ${sbAuthMachinery.accessToken}")
                this.contentType(ContentType.Application.Json)
                setBody(mapOf("pinCode" to pinCode))
            }
            when {
                // Any 2xx status counts as success, and the whole body text is decoded as one
                // user.
                response.status.isSuccess() -> parseStaffPinUserJson(response.bodyAsText())
                response.status == HttpStatusCode.NotFound -> null
                else -> raise(SbServerResponseError.SbServerResponseErrorUnknown(response.status))
            }
        }
    }
