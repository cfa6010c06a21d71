/*
 * Sealed hierarchy for one entry of a successful transaction response: either a save carrying raw
 * entity data or a delete by id, with type holding the fixed wire tag.
 */
package no.evvilin.warehouse.homeless

sealed class SbServerTxSuccessResponseSuccessItem {
    abstract val type: String

    data class SbServerTxSuccessResponseSuccessItemSave(
        val entityType: String,
        val entity: Any?,
    ) : SbServerTxSuccessResponseSuccessItem() {
        override val type: String = "patch"
    }

    data class SbServerTxSuccessResponseSuccessItemDelete(
        val entityId: String,
        val entityType: String,
    ) : SbServerTxSuccessResponseSuccessItem() {
        override val type: String = "delete"
    }
}
