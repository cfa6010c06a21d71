package no.evvilin.androidupdates

/**
 * A newer build of the app, as the update feed describes it; [url] may be relative to the feed.
 */
data class AppUpdate(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sizeBytes: Long,
    val required: Boolean,
)

/**
 * [state] is "idle", "checking", "downloading", "ready" (the update is downloaded), "installing"
 * or "error". [error] tells what failed last: "check_failed", "download_failed",
 * "install_cancelled" or "install_failed". [awaitingConfirmation] is set while the installer's
 * confirmation waits to be shown.
 */
data class AppUpdateState(
    val state: String = "idle",
    val update: AppUpdate? = null,
    val downloadedBytes: Long = 0,
    val error: String? = null,
    val awaitingConfirmation: Boolean = false,
)
