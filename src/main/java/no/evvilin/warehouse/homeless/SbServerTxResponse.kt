/*
 * Models a server transaction reply as a sealed class with a success case and an error case, each
 * giving a fixed type string.
 */
package no.evvilin.warehouse.homeless

sealed class SbServerTxResponse {
    abstract val type: String

    data class SbServerTxSuccessResponseSuccess(
        val responses: List<SbServerTxSuccessResponseSuccessItem>,
    ) : SbServerTxResponse() {
        override val type: String
            get() = "success"
    }

    /**
     * Error items stay as untyped maps.
     */
    data class SbServerTxSuccessResponseError(
        val responses: List<Map<String, Any?>>,
    ) : SbServerTxResponse() {
        override val type: String
            get() = "error"
    }
}
