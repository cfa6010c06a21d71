package no.evvilin.androidupdates

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Properties
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val ACTION_INSTALL_STATUS = "no.evvilin.androidupdates.INSTALL_STATUS"
private val CHECK_INTERVAL_MS = TimeUnit.HOURS.toMillis(6)
private val STALLED_INSTALL_MS = TimeUnit.MINUTES.toMillis(10)

/**
 * Keeps the app up to date from the feed named by `update_feed_url` in the asset
 * sb-config.properties: a JSON object with versionCode, versionName, url (of the APK, absolute or
 * relative to the feed), sizeBytes and required. A feed version above the installed one is
 * downloaded into the app's files and installed through the platform PackageInstaller once the app
 * asks for it. The update and a running install session are remembered across restarts.
 */
class AppUpdater private constructor(private val context: Context) {
    private val feedUrl: String? = Properties()
        .apply { context.assets.open("sb-config.properties").use { load(it) } }
        .getProperty("update_feed_url")?.takeIf { it.isNotBlank() }
    private val prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    private val installer: PackageInstaller get() = context.packageManager.packageInstaller
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val working = AtomicBoolean(false)
    private val scheduled = AtomicBoolean(false)
    private val _state = MutableStateFlow(restoredState())
    private var confirmation: Intent? = null

    val state: StateFlow<AppUpdateState> = _state

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // A report without a status carries no news, and one after the install ended none either.
            if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS) || _state.value.state != "installing") return
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION") // The typed getter needs API 33.
                    confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    _state.update { it.copy(awaitingConfirmation = confirmation != null) }
                }
                PackageInstaller.STATUS_SUCCESS -> finishInstall(null)
                PackageInstaller.STATUS_FAILURE_ABORTED -> finishInstall("install_cancelled")
                else -> finishInstall("install_failed")
            }
        }
    }

    init {
        ContextCompat.registerReceiver(
            context, statusReceiver, IntentFilter(ACTION_INSTALL_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /** Checks now and then every six hours while the app runs; later calls do nothing. */
    fun schedule() {
        if (feedUrl == null || !scheduled.compareAndSet(false, true)) return
        scope.launch {
            while (true) {
                check(force = false)
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    /**
     * Looks for an update in the background. Skipped while a check, download or install runs;
     * without [force] also while a downloaded update waits.
     */
    fun requestCheck(force: Boolean) {
        scope.launch { check(force) }
    }

    /** Hands the downloaded update to the package installer; the state turns "installing". */
    suspend fun install() {
        val current = _state.value
        val update = current.update ?: return
        if (current.state != "ready" || !working.compareAndSet(false, true)) return
        var sessionId = -1
        try {
            withContext(Dispatchers.IO) {
                val apk = apkFile(update)
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                params.setAppPackageName(context.packageName)
                sessionId = installer.createSession(params)
                installer.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0, apk.length()).use { out ->
                        apk.inputStream().use { it.copyTo(out) }
                        session.fsync(out)
                    }
                    prefs.edit().putInt("session", sessionId)
                        .putLong("session_started", System.currentTimeMillis()).apply()
                    _state.value = current.copy(state = "installing", error = null)
                    // The installer reports to statusReceiver, the confirmation it needs included.
                    val status = Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName)
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    session.commit(PendingIntent.getBroadcast(context, sessionId, status, flags).intentSender)
                }
            }
        } catch (e: Exception) {
            if (sessionId != -1) runCatching { installer.abandonSession(sessionId) }
            finishInstall("install_failed")
        } finally {
            working.set(false)
        }
    }

    /** The installer's confirmation while it waits to be shown. */
    fun pendingConfirmation(): Intent? = confirmation

    fun confirmationLaunched() {
        confirmation = null
        _state.update { it.copy(awaitingConfirmation = false) }
    }

    /** The confirmation could not be shown: the install is given up as cancelled. */
    fun cancelConfirmation() {
        confirmation = null
        runCatching { installer.abandonSession(prefs.getInt("session", -1)) }
        finishInstall("install_cancelled")
    }

    /**
     * Settles an install whose result did not arrive: installed if the app now has the update's
     * version, failed if its session is gone or has stalled for ten minutes.
     */
    fun reconcileSession() {
        val current = _state.value
        val update = current.update ?: return
        if (current.state != "installing" || working.get()) return
        val sessionId = prefs.getInt("session", -1)
        val started = prefs.getLong("session_started", 0L)
        when {
            installedVersionCode() >= update.versionCode -> finishInstall(null)
            installer.getSessionInfo(sessionId) == null -> finishInstall("install_failed")
            System.currentTimeMillis() - started >= STALLED_INSTALL_MS -> {
                runCatching { installer.abandonSession(sessionId) }
                finishInstall("install_failed")
            }
        }
    }

    private suspend fun check(force: Boolean) {
        val feed = feedUrl ?: return
        val before = _state.value
        if ((!force && before.state == "ready") || !working.compareAndSet(false, true)) return
        try {
            if (before.state == "installing") return
            _state.value = before.copy(state = "checking", error = null)
            val feedJson = try {
                readFeed(feed)
            } catch (e: Exception) {
                _state.value = before.copy(state = "error", error = "check_failed")
                return
            }
            val update = try {
                updateOf(JSONObject(feedJson))
            } catch (e: Exception) {
                _state.value = before.copy(state = "error", error = "check_failed")
                return
            }
            if (update.versionCode <= installedVersionCode()) {
                forget()
                return
            }
            prefs.edit().putString("update", feedJson).apply()
            val apk = apkFile(update)
            if (apk.length() != update.sizeBytes) {
                try {
                    download(feed, update, apk)
                } catch (e: Exception) {
                    apk.delete()
                    _state.value = AppUpdateState("error", update, error = "download_failed")
                    return
                }
            }
            _state.value = AppUpdateState("ready", update, downloadedBytes = update.sizeBytes)
        } finally {
            working.set(false)
        }
    }

    private fun readFeed(feed: String): String {
        val connection = open(URL(feed))
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) error("feed answered ${connection.responseCode}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun download(feed: String, update: AppUpdate, apk: File) {
        apk.parentFile?.listFiles()?.forEach { it.delete() }
        apk.parentFile?.mkdirs()
        _state.value = AppUpdateState("downloading", update)
        val connection = open(URL(URL(feed), update.url))
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) error("update answered ${connection.responseCode}")
            var done = 0L
            var reported = SystemClock.uptimeMillis()
            connection.inputStream.use { input ->
                apk.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        done += n
                        // Progress goes out at most ten times a second.
                        if (SystemClock.uptimeMillis() - reported >= 100) {
                            reported = SystemClock.uptimeMillis()
                            _state.value = AppUpdateState("downloading", update, downloadedBytes = done)
                        }
                    }
                }
            }
            if (done != update.sizeBytes) error("got $done of ${update.sizeBytes} bytes")
        } finally {
            connection.disconnect()
        }
    }

    private fun open(url: URL): HttpURLConnection = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
    }

    /** Ends an install: installed ([error] null) clears the update; a cancel keeps it ready. */
    private fun finishInstall(error: String?) {
        confirmation = null
        prefs.edit().remove("session").remove("session_started").apply()
        val update = _state.value.update
        when {
            error == null || update == null -> forget()
            error == "install_cancelled" -> _state.value = AppUpdateState("ready", update, update.sizeBytes, error)
            else -> {
                apkFile(update).delete()
                _state.value = AppUpdateState("error", update, error = error)
            }
        }
    }

    private fun forget() {
        prefs.edit().clear().apply()
        File(context.filesDir, "app-updates").deleteRecursively()
        _state.value = AppUpdateState()
    }

    /** A remembered update that is still newer than the app is ready, or still installing. */
    private fun restoredState(): AppUpdateState {
        val update = prefs.getString("update", null)?.let { runCatching { updateOf(JSONObject(it)) }.getOrNull() }
        return when {
            update == null || update.versionCode <= installedVersionCode() -> {
                prefs.edit().clear().apply()
                AppUpdateState()
            }
            prefs.contains("session") -> AppUpdateState("installing", update, update.sizeBytes)
            apkFile(update).length() == update.sizeBytes -> AppUpdateState("ready", update, update.sizeBytes)
            else -> AppUpdateState()
        }
    }

    private fun apkFile(update: AppUpdate) = File(context.filesDir, "app-updates/${update.versionCode}.apk")

    private fun installedVersionCode(): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    private fun updateOf(feed: JSONObject) = AppUpdate(
        versionCode = feed.getLong("versionCode"),
        versionName = feed.getString("versionName"),
        url = feed.getString("url"),
        sizeBytes = feed.getLong("sizeBytes"),
        required = feed.optBoolean("required", false),
    )

    companion object {
        @SuppressLint("StaticFieldLeak") // Holds the application context only.
        @Volatile
        private var instance: AppUpdater? = null

        /** The one updater of the process. */
        fun get(context: Context): AppUpdater =
            instance ?: synchronized(this) {
                instance ?: AppUpdater(context.applicationContext).also { instance = it }
            }
    }
}
