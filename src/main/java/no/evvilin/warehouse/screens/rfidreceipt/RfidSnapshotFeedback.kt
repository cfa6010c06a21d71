package no.evvilin.warehouse.screens.rfidreceipt

/**
 * The cue for one snapshot.
 *
 * [lineCounted] is true when this batch counted a line.
 */
data class RfidSnapshotFeedback(
    val lineCounted: Boolean,
    val event: RfidFeedbackEvent?,
)
