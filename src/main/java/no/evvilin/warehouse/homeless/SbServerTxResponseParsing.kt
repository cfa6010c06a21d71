/*
 * Parses a transaction-response JSON string into an SbServerTxResponse, then extracts picking list
 * lines from it. The top-level "type" decides the branch: success entries become typed save or
 * delete items, error entries stay plain maps, and any other type becomes one synthetic UNKNOWN
 * error.
 */
package no.evvilin.warehouse.homeless

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Captures the full generic type so error entries decode as Map<String, Any?>.
 */
private val mapType: Type = object : TypeToken<Map<String, Any?>>() {}.type

fun parseSbServerTxResponseJson(
    rawJson: String,
    gson: Gson = Gson(),
): SbServerTxResponse {
    // Malformed JSON, or a root that is not an object, throws here instead of giving an error
    // response.
    val root = JsonParser.parseString(rawJson).asJsonObject
    val type = root.getStringOrNull("type")

    return when (type) {
        "success" -> {
            val provided = root.get("responses")?.asJsonArray
            // A missing "responses" key gives an empty list. Non-object entries, unknown types and
            // entries lacking a required string field are skipped rather than failing the whole
            // parse.
            val items = provided
                ?.mapNotNull { element ->
                    val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                    when (obj.getStringOrNull("type")) {
                        "patch" -> {
                            val entityType = obj.getStringOrNull("entityType") ?: return@mapNotNull null
                            // Kept raw and possibly null; decoding happens in
                            // sbServerTxResponseToPickingListLineEntities.
                            val entity = obj.get("entity")
                            SbServerTxSuccessResponseSuccessItem.SbServerTxSuccessResponseSuccessItemSave(
                                entityType = entityType,
                                entity = entity,
                            )
                        }

                        "delete" -> {
                            val entityId = obj.getStringOrNull("entityId") ?: return@mapNotNull null
                            val entityType = obj.getStringOrNull("entityType") ?: return@mapNotNull null
                            SbServerTxSuccessResponseSuccessItem.SbServerTxSuccessResponseSuccessItemDelete(
                                entityId = entityId,
                                entityType = entityType,
                            )
                        }

                        else -> null
                    }
                }
                .orEmpty()
            SbServerTxResponse.SbServerTxSuccessResponseSuccess(responses = items)
        }

        "error" -> {
            val provided = root.get("responses")?.asJsonArray
            // A JSON null entry decodes to null and is dropped; numbers inside the maps come back
            // as Doubles.
            val errors = provided
                ?.mapNotNull { element ->
                    gson.fromJson<Map<String, Any?>>(element, mapType)
                }
                .orEmpty()
            SbServerTxResponse.SbServerTxSuccessResponseError(responses = errors)
        }

        else -> SbServerTxResponse.SbServerTxSuccessResponseError(
            responses = listOf(
                mapOf(
                    "status" to "error",
                    "errorType" to "UNKNOWN",
                    "errorMessage" to "Unsupported tx response type: ${type ?: "null"}",
                ),
            ),
        )
    }
}

/**
 * Keeps only save items with entityType "picking_list_line" and a non-null entity, keyed by entity
 * id; any non-success response yields an empty map.
 */
fun sbServerTxResponseToPickingListLineEntities(
    txResponse: SbServerTxResponse,
    gson: Gson = Gson(),
): Map<String, PickingListLineEntity> =
    when (txResponse) {
        is SbServerTxResponse.SbServerTxSuccessResponseSuccess -> {
            txResponse.responses
                .mapNotNull { item ->
                    if (item is SbServerTxSuccessResponseSuccessItem.SbServerTxSuccessResponseSuccessItemSave &&
                        item.entityType == "picking_list_line" &&
                        item.entity != null
                    ) {
                        // A decode failure drops just that item rather than aborting the whole
                        // conversion.
                        val entity = runCatching {
                            item.entity.let { raw ->
                                if (raw is JsonElement) {
                                    gson.fromJson(raw, PickingListLineEntity::class.java)
                                } else {
                                    // Entities that are not a JsonElement are first converted to a
                                    // JSON tree so Gson can map them.
                                    gson.fromJson<PickingListLineEntity>(gson.toJsonTree(raw), PickingListLineEntity::class.java)
                                }
                            }
                        }.getOrNull()
                        // Under toMap, a later line with the same id replaces an earlier one.
                        entity?.let { it.id to it }
                    } else {
                        null
                    }
                }
                .toMap()
        }

        else -> emptyMap()
    }

/**
 * Absent keys and explicit JSON nulls both give null; a number is returned as its text, so 5
 * becomes "5".
 */
private fun JsonObject.getStringOrNull(key: String): String? {
    val element = get(key) ?: return null
    if (element.isJsonNull) return null
    return element.asString
}
