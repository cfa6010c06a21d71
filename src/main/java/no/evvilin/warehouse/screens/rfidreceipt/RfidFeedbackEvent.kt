package no.evvilin.warehouse.screens.rfidreceipt

/**
 * Tick comes from RfidFeedback.onNewReads; the others come from RfidFeedback.onSnapshot.
 */
enum class RfidFeedbackEvent {
    /** The steady per-batch blip. */
    Tick,

    /** The first tag read under a line. */
    LineFound,

    /** A line's quantity reached. */
    LineCompleted,

    /** More tags read under a line than its entered quantity. */
    Deviation,

    /** The full quantity matches. */
    AllCounted,

    /** Reader lost, server refused the session, or offline too long. */
    Error,
}
